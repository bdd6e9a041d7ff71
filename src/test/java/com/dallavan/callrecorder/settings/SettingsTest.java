/*
 * Every test starts from TestApp.reset and a "vn" SIM, so typed international numbers are stored
 * in local form. Helpers act on whatever fragment TestApp.top reports as topmost and idle after
 * each action, so the screen or dialog a tap opens is in place before the next step. Results are
 * read from TestApp.prefs and the database rather than only from views. Some effects, such as the
 * language and auto-delete, show only after a fresh TestApp.launch.
 */
package com.dallavan.callrecorder.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PasscodeFragment;
import com.dallavan.callrecorder.model.Record;
import com.superfeedbackforyou.media.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Settings, excluded numbers, app lock and the drawer, driven from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private View settings;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("vn");
    }

    /**
     * Returns the top fragment after the click, so callers can go straight into the screen the tap
     * opened.
     */
    private Fragment tap(int id) {
        TestApp.top(activity).getView().findViewById(id).performClick();
        TestApp.idle(500);
        return TestApp.top(activity);
    }

    private void openSettings() {
        // Reuses an activity the test already built, such as one from a lifecycle controller, and
        // launches one otherwise.
        activity = activity == null ? TestApp.launch() : activity;
        settings = tap(R.id.nav_setting).getView();
    }

    /**
     * Opens the row's single-choice dialog, then picks the given position.
     */
    private void choose(int row, int position) {
        settings.findViewById(row).performClick();
        TestApp.choose(position);
    }

    private static void ok() {
        TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
    }

    private static String message() {
        return ((TextView) TestApp.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Keypad ids are looked up by the name "btn_" plus each digit, so any digit string can be
     * typed. The 400 ms idle lets the passcode check run once the whole code is in.
     */
    private void type(String code) {
        View pad = TestApp.top(activity).getView();
        for (char digit : code.toCharArray()) {
            pad.findViewById(app.getResources().getIdentifier("btn_" + digit, "id", app.getPackageName())).performClick();
        }
        TestApp.idle(400);
    }

    private boolean lockSwitchOn() {
        return ((SwitchCompat) settings.findViewById(R.id.switch_app_lock)).isChecked();
    }

    /**
     * Returns the next activity intent the tap started, or null if it started none.
     */
    private Intent started(int id) {
        tap(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    private RecyclerView openExcluded() {
        openSettings();
        return tap(R.id.excluded_numbers).getView().findViewById(R.id.recycler_view);
    }

    private void add(String typed) {
        tap(R.id.btn_action);
        TestApp.choose(0);
        ((EditText) TestApp.dialog().findViewById(R.id.edit_text)).setText(typed);
        ok();
    }

    /**
     * Acts on the toolbar of whichever fragment is on top.
     */
    private void menu(int id) {
        ((Toolbar) TestApp.top(activity).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestApp.idle(500);
    }

    /**
     * Returns "" when nothing has been excluded.
     */
    private static String excluded() {
        return TestApp.prefs().getString("excluded_numbers", "");
    }

    @Test
    public void rowsStoreChoicesAndLanguageIsAppliedOnNextStart() {
        openSettings();
        choose(R.id.record_from, 2);
        settings.findViewById(R.id.show_notification).performClick();
        settings.findViewById(R.id.about).performClick();
        assertEquals("Version: 1.0", message());
        choose(R.id.language, 1);
        assertEquals(2, TestApp.prefs().getInt("record_from", 0));
        assertTrue(TestApp.prefs().getBoolean("show_notification", false));
        assertEquals("vi", TestApp.prefs().getString("language", null));
        // A new launch reads the stored language and applies it to the activity's locale.
        assertEquals("vi", TestApp.launch().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void autoDeleteRemovesExpiredRecordsAtNextStartButKeepsFavourites() throws Exception {
        openSettings();
        // Option 1 is stored as 1. After the next launch, the two-day-old non-favourite is removed
        // with its file, while the favourite and the one-hour-old record stay: 3 records become 2.
        choose(R.id.auto_delete_record, 1);
        assertEquals(1, TestApp.prefs().getInt("auto_delete_record", 0));
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        Record expired = TestApp.insertRecord("0911", 1, twoDaysAgo, false);
        TestApp.insertRecord("0922", 1, twoDaysAgo, true);
        TestApp.insertRecord("0933", 2, System.currentTimeMillis() - 3600000L, false);
        TestApp.launch();
        CallDatabaseHelper database = CallDatabaseHelper.getInstance(app);
        assertEquals(2, database.getAllCalls().size());
        assertTrue(database.getCallsByNumber("0911").isEmpty());
        assertFalse(new File(expired.getFilePath()).exists());
    }

    @Test
    public void typedNumbersAreStoredInLocalFormAndDeletedBySelectAll() {
        RecyclerView list = openExcluded();
        // With a "vn" SIM, "+84 912 345 678" is stored as 0912345678. Entries are joined with a
        // trailing ';'.
        add("+84 912 345 678");
        add("0988");
        assertEquals("0912345678;0988;", excluded());
        assertEquals(2, list.getAdapter().getItemCount());

        // Tapping a row starts selection. Select all, delete and the confirm dialog then empty
        // both the list and the stored string.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        menu(R.id.action_select_all);
        menu(R.id.action_delete);
        ok();
        assertEquals("", excluded());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyMalformedAndDuplicateNumbersAreRefused() {
        TestApp.prefs().edit().putString("excluded_numbers", "0912345678;").commit();
        openExcluded();
        // Blank, malformed and duplicate numbers are each refused with a toast. The duplicate is
        // found after conversion to local form, and the stored list stays unchanged.
        add(" ");
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
        add("12-34");
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
        add("+84 912 345 678");
        assertEquals("This number is already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals("0912345678;", excluded());
    }

    @Test
    public void contactsSyncedAtStartArePickableUnlessAlreadyExcluded() throws Exception {
        RoboCursor phone = new RoboCursor();
        // Fake contacts cursor using the phone table's number and display-name columns.
        phone.setColumnNames(List.of("data1", "display_name"));
        phone.setResults(new Object[][]{{"+84 912-345-678", "Bob"}, {"0999", "Carl"}, {"091234567", "alice"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        TestApp.prefs().edit().putString("excluded_numbers", "0912345678;").commit();
        TestApp.insertRecord("0912345678", 1, System.currentTimeMillis(), false);
        openExcluded();
        // At launch the contact names are synced. "+84 912-345-678" becomes 0912345678, so the
        // stored record takes that contact's name.
        assertEquals("Bob", CallDatabaseHelper.getInstance(app).getPeopleName("0912345678"));

        tap(R.id.btn_action);
        TestApp.choose(1);
        RecyclerView contacts = TestApp.top(activity).getView().findViewById(R.id.recycler_view);
        // The contact whose number is already excluded is left out, so two of the three remain,
        // with the 091234567 entry first.
        assertEquals(2, contacts.getAdapter().getItemCount());
        View first = contacts.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("alice", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        contacts.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Selecting the second entry (0999) and confirming appends it after the existing number.
        menu(R.id.action_select);
        assertEquals("0912345678;0999;", excluded());
    }

    @Test
    public void lockSetInSettingsAsksForCodeOnReturnFromBackground() {
        // Built through a controller so the test can later send the activity to the background and
        // back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle(500);
        activity = controller.get();
        openSettings();
        tap(R.id.app_lock);
        // The code is typed twice, to set it and to confirm it; the switch turns on once both
        // match.
        type("1234");
        type("1234");
        assertEquals("1234", TestApp.prefs().getString("password", null));
        assertTrue(TestApp.prefs().getBoolean("enable_app_lock", false) && lockSwitchOn());

        // Returning from the background must show the passcode screen. A wrong code toasts and
        // stays; the right one returns to the main fragment and marks the app unlocked.
        controller.pause().stop().restart().start().resume();
        TestApp.idle(500);
        type("4321");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.top(activity) instanceof PasscodeFragment);
        type("1234");
        assertTrue(TestApp.top(activity) instanceof MainFragment);
        assertEquals(MainActivity.LOCK_STATE_UNLOCKED, MainActivity.lockState);
    }

    @Test
    public void changeNeedsCurrentCodeAndMatchingRetypeThenDisableTurnsLockOff() {
        TestApp.prefs().edit().putBoolean("enable_app_lock", true).putString("password", "1234").commit();
        activity = TestApp.launch();
        // With the lock already on, launch starts at the passcode screen, and this code unlocks
        // it.
        type("1234");
        openSettings();
        tap(R.id.change_password);
        // Changing the code takes the current code, then a new code and its retype. After a
        // mismatch, both are asked for again.
        type("1111");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        type("1234");
        type("5678");
        type("5679");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        type("5678");
        type("5678");
        assertEquals("5678", TestApp.prefs().getString("password", null));

        // Turning the lock off asks for the current code, then clears the stored code, the switch
        // and the lock state.
        tap(R.id.app_lock);
        type("5678");
        assertFalse(TestApp.prefs().getBoolean("enable_app_lock", true) || lockSwitchOn());
        assertNull(TestApp.prefs().getString("password", null));
        assertEquals(MainActivity.LOCK_STATE_NO_LOCK, MainActivity.lockState);
    }

    @Test
    public void drawerItemsOpenStoreAndMailAndShowVersion() {
        activity = TestApp.launch();
        // Drawer items start a store page for this package, a store search, a mail intent with the
        // app name as subject, and the version dialog.
        assertEquals("market://details?id=" + app.getPackageName(), started(R.id.nav_rate).getDataString());
        assertEquals("market://search?q=pub:Dallavan", started(R.id.nav_more_app).getDataString());
        Intent mail = started(R.id.nav_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app.example", mail.getDataString());
        assertEquals("Call Recorder", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tap(R.id.nav_info);
        assertEquals("Version: 1.0", message());
    }

    @Test
    public void promotedSlotsFillFromSavedListWhenOnline() throws Exception {
        // A saved promotion list with one entry, plus a connected Wi-Fi network, lets the drawer
        // fill its slots at launch. The single entry fills slot 1, hides slot 2 and opens the
        // store page for the entry's id.
        Files.writeString(new File(app.getFilesDir(), "moreApp.txt").toPath(),
                "{\"prio\":1,\"title\":\"Clock\",\"id\":\"org.example.clock\",\"icon_url\":\"\"}");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = TestApp.launch();
        View drawer = TestApp.top(activity).getView();
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.app_1).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.app_2).getVisibility());
        assertEquals("Clock", ((TextView) drawer.findViewById(R.id.title_app_1)).getText().toString());
        assertEquals("market://details?id=org.example.clock", started(R.id.app_1).getDataString());
    }
}
