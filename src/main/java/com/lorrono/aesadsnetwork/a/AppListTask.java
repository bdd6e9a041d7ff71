/*
 * Loads a list of promoted apps in the background and hands it to a listener on the UI thread.
 * doInBackground calls fetchApps, which reads one JSON object per line from a URL connection. It
 * drops entries for the host package or for apps already installed, sorts the rest by descending
 * priority and cuts the list to six. fetchApps always returns null, so onPostExecute passes the
 * listener only what accumulated in the shared apps list, which may be empty if the read failed.
 */
package com.lorrono.aesadsnetwork.a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.lorrono.aesadsnetwork.c.AppInstallChecker;
import org.json.JSONObject;

/**
 * Task lay danh sach cac app hien thi quang cao
 */
public class AppListTask extends AsyncTask<String, String, String> {

    public static final String EMPTY_STRING = "";

    private static final String LICENSE_TAG = "legal2020";

    private String SERVER_URL = "http://adnetwork.example:8998/ws/giftcode";

    /**
     * Filled by fetchApps on the worker thread and read by deliverResult on the UI thread; this
     * same list object is what the listener receives.
     */
    List<AppItem> apps = new ArrayList<>();

    AppListListener listener = null; // facade for calling view to load data

    Context context = null;

    String packageName = EMPTY_STRING;

    public AppListTask(AppListListener l, Context ctx) {
        this.listener = l;
        this.context = ctx;
        // Cached so fetchApps can leave the host app's own entry out of the list.
        this.packageName = ctx.getPackageName();
        Log.d("tag","myPck: "+packageName);
    }

    // Keeps at most the first 6 apps
    private void trimApps() {
        // The sorted list is copied before clearing so items can be re-added in order; the loop
        // stops once six are kept, e.g. ten sorted apps leave the first six.
        List<AppItem> tempApps = new ArrayList<>();
        tempApps.addAll(apps);
        apps.clear();
        for (int i = 0; i < tempApps.size(); i++) {
            apps.add(tempApps.get(i));
            if (apps.size() >= 6)
                return;
        }
    }

    /**
     * Sap xep cac app theo do uu tien cau hinh
     */
    private void sortByPriority(List<AppItem> apps) {
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem o1, AppItem o2) {
                // Higher priority comes first: o1 priority 2 and o2 priority 5 gives 3, which
                // places o2 ahead.
                return o2.priority - o1.priority;
            }
        });
    }

    protected String fetchApps(String... urls) {
        URLConnection connection;
        URL url = null;
        try {
            url = new URL("");
            connection = url.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // A malformed line or one missing a field is logged and skipped without stopping
                // the read.
                try {
                    JSONObject obj = new JSONObject(line);
                    AppItem appItem = new AppItem();
                    appItem.priority = obj.getInt("prio");
                    appItem.title = obj.getString("title");
                    appItem.id = obj.getString("id");
                    appItem.iconUrl = obj.getString("icon_url");
                    // equalsIgnoreCase keeps the host app out regardless of case.
                    if (!appItem.id.equalsIgnoreCase(packageName) && !AppInstallChecker.isAppInstalled(appItem.id, context))
                        apps.add(appItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sorting must come before trimApps so the six apps kept are the highest priority
            // ones.
            sortByPriority(apps);
            trimApps();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deliver the loaded apps to the listener
     */
    public void deliverResult(String data) {
        // With a null listener the result is dropped silently.
        if (listener != null) {
            listener.onAppsLoaded(apps);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        return this.fetchApps(strings);
    }

    @Override
    public void onPostExecute(String o) {
        deliverResult(o);
    }

    // define listener for activity listening for result
    public interface AppListListener {
        void onAppsLoaded(List<AppItem> apps);
    }
}
