/*
 * Static helpers the rest of the app shares, with no state of their own. syncContacts reads every
 * phone contact's number and name and strips spaces, dashes and brackets. It turns numbers written
 * with the country's dial code (from getCountryDialCode) into local form through normalizePhone.
 * It then writes each pair both into the private "contacts" preferences and into the call
 * database, so lookups and stored records key on the same local form. The other methods resolve
 * the recordings folder, format durations and percentages, pick a stable color per number, and
 * open store or mail intents, falling back when no app can handle the first one.
 */
package com.dallavan.callrecorder.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Shared helpers: preferences, contacts, phone numbers, storage, formatting and store links.
 */
public class CallUtils {

    /**
     * Name of the private preferences file that getContactPrefs opens; syncContacts rewrites it in
     * full on each run.
     */
    private static final String CONTACT_PREFS = "contacts";
    private static final String DEVELOPER_NAME = "Dallavan";
    /**
     * Palette for contact colors; getContactColor picks one entry per number through hashBucket,
     * so a number keeps its color across screens and launches.
     */
    private static final int[] CONTACT_COLORS = {
            Color.parseColor("#E53935"), Color.parseColor("#D81B60"), Color.parseColor("#8E24AA"),
            Color.parseColor("#5E35B1"), Color.parseColor("#3949AB"), Color.parseColor("#1E88E5"),
            Color.parseColor("#00897B"), Color.parseColor("#43A047"), Color.parseColor("#F4511E"),
            Color.parseColor("#6D4C41")
    };

    /**
     * Holds the app settings read elsewhere, such as store_path here and enable_record in
     * CallReceiver.
     */
    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Phone contacts by number (in local form): each key is a number, its value the contact's name.
     */
    public static SharedPreferences getContactPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app; keys are numbers as normalizePhone leaves them.
        return context.getSharedPreferences(CONTACT_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Copies the phone's contacts into the contact prefs and their names into the stored records.
     */
    public static void syncContacts(Context context) {
        Cursor cursor;
        try {
            // The projection asks for number then name, so getString(0) and getString(1) below
            // depend on this order.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
        } catch (Exception e) {
            // Any failing query, such as one without the contacts permission, is logged and leaves
            // the stored contacts as they were.
            DebugLog.error(e.toString());
            return;
        }
        if (cursor == null) {
            // A null cursor also returns before the editor is cleared, so earlier entries survive.
            return;
        }
        // Worked out once for all rows; an empty code leaves every number as it was read.
        String dialCode = getCountryDialCode(context);
        CallDatabaseHelper database = CallDatabaseHelper.getInstance(context);
        // clear() makes the final apply replace the whole map, so contacts deleted from the phone
        // drop out; nothing is written before apply.
        SharedPreferences.Editor editor = getContactPrefs(context).edit().clear();
        while (cursor.moveToNext()) {
            String number = cursor.getString(0);
            String name = cursor.getString(1);
            // Rows with no number or a null name are skipped; an empty name is still stored.
            if (TextUtils.isEmpty(number) || name == null) {
                continue;
            }
            // Example with dial code "+84": "+84 (912) 345-678" becomes "+84912345678", then
            // "0912345678". Two contacts sharing one normalized number leave the later row's name
            // in the prefs.
            number = normalizePhone(number.replaceAll("[\\s\\-()]", ""), dialCode);
            editor.putString(number, name);
            database.updateName(number, name);
        }
        cursor.close();
        // apply() writes in the background after the loop, once, for all rows.
        editor.apply();
    }

    /**
     * A number written +<dial code>... becomes its local form 0...; any other number is kept.
     */
    public static String normalizePhone(String number, String dialCode) {
        // A null number comes back null; an empty dial code leaves the number unchanged.
        if (number == null || TextUtils.isEmpty(dialCode)) {
            return number;
        }
        number = number.trim();
        // Only surrounding spaces are trimmed here, so callers must strip inner separators first.
        // "+84912345678" with "+84" gives "0912345678"; "84912345678" without the plus is kept as
        // is.
        if (number.startsWith(dialCode)) {
            return "0" + number.substring(dialCode.length());
        }
        return number;
    }

    /**
     * The dial code of the SIM's (or else the network's) country, such as "+84"; empty when unknown.
     */
    public static String getCountryDialCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return "";
        }
        // The SIM's country is preferred; the network's country is used only when the SIM reports
        // none.
        String iso = manager.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = manager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            return "";
        }
        // The region code is upper-cased in a fixed locale because the library expects codes such
        // as "VN", and locale-specific casing rules could change the letters. "vn" gives 84,
        // returned as "+84".
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        // The library returns 0 for a region it does not know, which becomes an empty code.
        return code == 0 ? "" : "+" + code;
    }

    /**
     * The recordings folder, created when missing.
     */
    public static String getStoragePath(Context context) {
        // Without a store_path setting the folder is "CallRecorder" at the root of external
        // storage.
        String path = getDefaultPrefs(context).getString("store_path",
                Environment.getExternalStorageDirectory() + File.separator + "CallRecorder");
        File folder = new File(path);
        if (!folder.exists()) {
            // The result of mkdirs is not checked; the path is returned either way.
            folder.mkdirs();
        }
        return path;
    }

    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits accented letters into a base letter and combining marks, and \p{M} removes
        // the marks. Đ and đ do not decompose, so they are mapped by hand: "Đức" becomes "Duc".
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replace('đ', 'd').replace('Đ', 'D');
    }

    /**
     * A bucket in 0..buckets-1 that stays the same for the same text.
     */
    public static int hashBucket(String text, int buckets) {
        // floorMod keeps the result in 0..buckets-1 even when hashCode is negative: a hash of -7
        // with 10 buckets gives 3, where % would give -7. A null text always gives bucket 0, and
        // buckets must be positive.
        return text == null ? 0 : Math.floorMod(text.hashCode(), buckets);
    }

    public static int getContactColor(Context context, String number) {
        // String.hashCode is fixed by the language, so the same number always maps to the same of
        // the ten colors.
        return CONTACT_COLORS[hashBucket(number, CONTACT_COLORS.length)];
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long millis) {
        // Integer division drops leftover milliseconds: 65000 gives 65 s, shown as "01:05";
        // 3725000 gives 3725 s, shown as "1:02:05".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * How many percent part is of total; 0 when total is not positive.
     */
    public static int percentOf(long part, long total) {
        // Multiplying before dividing keeps precision, and the result is truncated: 1 of 3 gives
        // 33. A part larger than total gives more than 100.
        return total <= 0 ? 0 : (int) (part * 100 / total);
    }

    /**
     * The share of total that percent stands for, rounded.
     */
    public static int scaleRound(int percent, int total) {
        // Float division, then rounding half up: 50 percent of 7 is 3.5, which gives 4.
        return Math.round(percent * (float) total / 100);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info when the device has no network, and that counts as
        // unavailable just like a null manager.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0 ask for no extra details; only the lookup's success matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is the package manager's answer for a package that is not
            // installed.
            return false;
        }
    }

    public static void openStoreListing(Context context, String packageName) {
        // The market: scheme opens the store app; the https address is used when no app handles
        // it.
        openStore(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void openDeveloperStore(Context context) {
        openStore(context, "market://search?q=pub:" + DEVELOPER_NAME,
                "https://play.google.com/store/apps/developer?id=" + DEVELOPER_NAME);
    }

    private static void openStore(Context context, String marketUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            // Only the first start is guarded, so if nothing can open the web address either, that
            // exception reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }

    public static void sendFeedbackEmail(Context context, String subject, String email) {
        // ACTION_SENDTO with a mailto address limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a mail app the failure is only logged, and the user sees nothing.
            DebugLog.error(e.toString());
        }
    }
}
