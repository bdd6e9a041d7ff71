/*
 * Writes a fixed ad configuration into the "AdmobAsyncTask" shared preferences off the main
 * thread. start launches this task and a CountryCheckTask in parallel on the thread pool executor.
 * doInBackground delegates to saveAdConfig, which stores the enable flag, the ad unit id and three
 * integer settings under the Keys constants for other code to read.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class AdmobConfigTask extends AsyncTask<Void, Void, Void> {

    public static final String ADMOB_ENABLE_KEY = "Keys.KEY_ADMOB_ENABLE";
    public static final String ADMOB_ID_KEY = "Keys.KEY_ADMOB_ID";
    public static final String INT_SMART_KEY = "Keys.KEY_INT_SMART";
    public static final String INT_RANDOM_KEY = "Keys.KEY_INT_RANDOM";
    public static final String INT_PLUS_KEY = "Keys.KEY_INT_PLUS";

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    private static final String SERIES_URL = "http://adnetwork.example/cfg/int_series.txt";

    /**
     * Static guard shared by all instances so an overlapping run returns early; it is reset in
     * finally.
     */
    private static boolean running = false;

    private Context context = null;
    private SharedPreferences prefs = null;
    private String packageName = null;

    public AdmobConfigTask(Context ctx) {
        this.context = ctx;
        // Same preference file name as CountryCheckTask and PromoCodeTask, so all three share
        // storage.
        this.prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
        packageName = context.getPackageName();
    }

    public static void start(Context ctx) {
        new AdmobConfigTask(ctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new CountryCheckTask(ctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected Void saveAdConfig(Void... voids) {
        if (running) {
            return null;
        }

        try {
            running = true;

            // Each value gets its own edit and apply, so the writes are committed asynchronously
            // and one at a time.
            prefs.edit().putInt(ADMOB_ENABLE_KEY, 1).apply();
            prefs.edit().putString(ADMOB_ID_KEY, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").apply();
            prefs.edit().putInt(INT_PLUS_KEY, 2).apply();
            prefs.edit().putInt(INT_RANDOM_KEY, 3).apply();
            prefs.edit().putInt(INT_SMART_KEY, 1).apply();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            running = false;
        }

        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return saveAdConfig(voids);
    }

}
