/*
 * Fetches candidate native-ad apps and returns the first one that is neither the current package
 * nor already installed. fetchNativeApp reads one JSON object per line and stops at the first
 * acceptable entry, so the pick depends on line order and not on priority. onPostExecute passes a
 * non-null result to the listener set through setListener. Nothing is delivered when no entry
 * qualifies or the request fails.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import com.lorrono.aesadsnetwork.a.AppItem;
import com.lorrono.aesadsnetwork.c.AppInstallChecker;

public class NativeAppTask extends AsyncTask<Void, Void, AppItem> {

    Context context = null;
    String currentPackage = "";
    NativeAppListener listener = null;

    public static final String NATIVE_APPS_URL = "http://adnetwork.example/cfg/native_apps.txt";

    public NativeAppTask(Context ctx) {
        this.context = ctx;
    }

    protected AppItem fetchNativeApp(Void... voids) {
        URLConnection connection;
	try {
            URL url = new URL(NATIVE_APPS_URL);
            connection = url.openConnection();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {

                try {
                    JSONObject obj = new JSONObject(line);
                    AppItem appItem = new AppItem();
                    appItem.priority = obj.getInt("prio");
                    appItem.title = obj.getString("title");
                    appItem.id = obj.getString("id");
                    appItem.iconUrl = obj.getString("icon_url");
                    if (!appItem.id.equalsIgnoreCase(currentPackage) && !AppInstallChecker.isAppInstalled(appItem.id, context)) {
                        // The reader is closed before the early return so the stream is not left
                        // open.
                        br.close();
                        return appItem;
                    }
                } catch (Exception e) {
                    // A bad line is logged and skipped, and reading continues with the next one.
                    e.printStackTrace();
                }

            }
            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns this so calls can be chained, e.g. new NativeAppTask(ctx).setListener(l).execute().
     */
    public NativeAppTask setListener(NativeAppListener listener) {
        this.listener = listener;
        return this;
    }

    protected void deliverResult(AppItem item) {
        super.onPostExecute(item);
        // A null item means no qualifying app was found, so the listener is not called.
        if (item != null && listener != null) {
            listener.onNativeAppLoaded(item);
        }
    }

    @Override
    protected AppItem doInBackground(Void... voids) {
        return fetchNativeApp(voids);
    }

    @Override
    protected void onPostExecute(AppItem item) {
        deliverResult(item);
    }


    public interface NativeAppListener {
        void onNativeAppLoaded(AppItem item);
    }
}
