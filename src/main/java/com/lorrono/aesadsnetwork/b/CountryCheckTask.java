/*
 * Decides whether the device is in Vietnam and records a true result under IS_VN_KEY in the shared
 * "AdmobAsyncTask" preferences. detectCountry tries cheap local signals first: SIM country, then
 * network country, then the configured locale. It falls back to an IP geolocation request only
 * when none of these match. A false result is never written, so the flag stays false until some
 * run finds Vietnam. isVietnam lets callers read the flag without running the task.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class CountryCheckTask extends AsyncTask<Void, Void, Void> {

    private static final String GEO_URL = "http://ip-api.com/json";

    public static final String IS_VN_KEY = "IS_VN"; // using to check if user in vietnam or NOT. true for vn and false opposite.

    /**
     * Static guard shared across instances; the constructor also sets it when the flag is already
     * stored.
     */
    private static boolean running = false;

    private Context context = null;
    private SharedPreferences prefs = null;

    public CountryCheckTask(Context ctx) {
        this.context = ctx;
        this.prefs = context.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE);
        // detectCountry returns before its try block when running is set, so after this the guard
        // stays true for the rest of the process and no later instance detects again.
        if (prefs.getBoolean(IS_VN_KEY, false)) running = true; // if it is VN we dont need to try to detect anymore
    }

    public static boolean isVietnam(Context ctx){
        return ctx.getSharedPreferences("AdmobAsyncTask", Context.MODE_PRIVATE).getBoolean(IS_VN_KEY, false);
    }

    protected Void detectCountry(Void... voids) {

        URLConnection connection;
        if (running) {
            return null;
        }

        try {
            running = true;

            // Read before the telephony checks but consulted only after them.
            String country = context.getResources().getConfiguration().locale.getCountry();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simCountryCode = tm.getSimCountryIso();
                String networkCountryCode = tm.getNetworkCountryIso();
                // Country codes are lowercased before comparing, so "VN" and "vn" both match; a
                // null code skips that check.
                if (simCountryCode != null && simCountryCode.toLowerCase().equals("vn")) { // SIM country code is available
                    prefs.edit().putBoolean(IS_VN_KEY, true).apply();
                    return null;
                } else if (networkCountryCode != null && networkCountryCode.toLowerCase().equals("vn")) { // network country code is available
                    prefs.edit().putBoolean(IS_VN_KEY, true).apply();
                    return null;
                }
            }

            if(country!=null && country.toLowerCase().equals("vn")){
                prefs.edit().putBoolean(IS_VN_KEY, true).apply();
                return null;
            }
            
            // Reached only when no local signal matched; any network or JSON failure is logged and
            // leaves the flag unchanged.
            URL url = new URL(GEO_URL);
            connection = url.openConnection();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            br.close();
            // The joined response must hold city, country and countryCode fields, or getString
            // throws and the catch ends the run.
            JSONObject obj = new JSONObject(builder.toString());
            String city = obj.getString("city");
            String countryName = obj.getString("country").toLowerCase();
            String countryCode = obj.getString("countryCode").toLowerCase();

            // A match on either the full country name or the two-letter code is enough.
            if(countryName.equals("vietnam") || countryCode.equals("vn")){
                prefs.edit().putBoolean(IS_VN_KEY, true).apply();
                Log.d("vn","got vn here");
                return null;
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
        return detectCountry(voids);
    }

}
