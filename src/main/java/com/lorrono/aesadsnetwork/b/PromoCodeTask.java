/*
 * Looks up this app's promo configuration from a remote list and saves it in the shared
 * "AdmobAsyncTask" preferences. start runs the task on the thread pool executor. fetchPromoCodes
 * reads one JSON object per line and skips lines for other packages. On the first line whose id
 * equals the package name, it stores a boolean flag and the promote and recovery code strings,
 * then stops reading. If no line matches, the stored values are left as they were.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class PromoCodeTask extends AsyncTask<Void, Void, Void> {

    private static final String PROMO_URL = "http://adnetwork.example/cfg/promote_code.txt";

    public static final String CONFIG_PREF_KEY = "APP_CONFIG";
    public static final String PROMOTE_CODES_KEY = "promote_codes";
    public static final String RECOVERY_CODES_KEY = "recovery_codes";
    
    /**
     * Static guard shared by instances; it is reset in finally so a failed run does not block
     * later ones.
     */
    private static boolean running = false;

    private Context context = null;
    private SharedPreferences prefs = null;

    public PromoCodeTask(Context ctx) {
        this.context = ctx;
        this.prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
    }

    public static void start(Context ctx) {
        new PromoCodeTask(ctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected Void fetchPromoCodes(Void... voids) {

        URLConnection connection;
        if (running) {
            return null;
        }

        try {
            running = true;
            URL url = new URL(PROMO_URL);
            connection = url.openConnection();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            String packageName = context.getPackageName();
            while ((line = br.readLine()) != null) {
                // Lines shorter than five characters, such as blank separators, are skipped before
                // parsing.
                if (line == null || line.length() < 5)
                    continue;
                // A parse failure here is not caught per line, so one malformed line ends the
                // whole read through the outer catch.
                JSONObject obj = new JSONObject(line);
                String id = obj.getString("id");
                String title = obj.getString("title");
                // has_code is read as a string and then parsed, so a non-numeric value throws and
                // aborts the loop.
                int hasCode = Integer.parseInt(obj.getString("has_code"));
                String promoteCodes = obj.getString("promote_codes");
                String recoveredCodes = obj.getString("recovery_codes");
                Log.d("app_config","id: "+id);
                // The match against the package name is exact and case-sensitive; all fields are
                // parsed before this check, so a bad field on another app's line still aborts.
                if (!packageName.equals(id)) {
                    continue;
                }

                // Only the value 1 counts as true; 0, 2 or any other number stores false.
                if (hasCode == 1) {
                    prefs.edit().putBoolean(CONFIG_PREF_KEY, true).apply();
                } else {
                    prefs.edit().putBoolean(CONFIG_PREF_KEY, false).apply();
                }

                prefs.edit().putString(PROMOTE_CODES_KEY, promoteCodes).apply();
                prefs.edit().putString(RECOVERY_CODES_KEY, recoveredCodes).apply();

                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            running = false;
        }
        
        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return fetchPromoCodes(voids);
    }

}
