/*
 * Robolectric tests that drive the call list through its real views: each test seeds the database
 * through TestApp, launches the main fragment, then taps rows, option sheets, menus and the
 * selection bar. Each test then checks the rows shown, the database and the recording files on
 * disk. Rows are read back as one pipe-joined string of section headers and names, so a header
 * followed by its record reads "Today|0901|". setUp always inserts one incoming record dated now.
 * start may add two more and sets main, activity, list and db, which every helper below relies on,
 * so it must run first in each test.
 */
package com.dallavan.callrecorder.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.model.Record;
import com.superfeedbackforyou.media.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CallsListTest {
    /**
     * Two days before this test instance was built, in milliseconds (86,400,000 per day). Records
     * dated here are expected under a dated header rather than under "Today".
     */
    private final long ago = System.currentTimeMillis() - 2 * 86_400_000L;
    /**
     * Header text the list is expected to show for records dated at ago. It uses the same pattern
     * and default locale, so the assertions hold in any locale the tests run in.
     */
    private final String day = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(ago));
    /**
     * Record inserted by setUp; its file path is used to check playback, sharing and deletion.
     */
    private Record first;
    private MainFragment main;
    private MainActivity activity;
    private CallsListFragment list;
    private CallDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // The last argument of insertRecord marks a favourite, as the favourite counts asserted
        // later show. This record starts as a non-favourite.
        first = TestApp.insertRecord("0901", Record.TYPE_INCOMING, System.currentTimeMillis(), false);
    }

    /**
     * start(true) adds a favourite outgoing call from 0902 and a non-favourite outgoing call from
     * 0901 one minute earlier. The list then reads "Today|0901|day|0902|0901|". Headers take
     * adapter positions, so rows 1, 3 and 4 are the three records, newest first.
     */
    private void start(boolean twoMore) throws Exception {
        if (twoMore) {
            TestApp.insertRecord("0902", Record.TYPE_OUTGOING, ago, true);
            TestApp.insertRecord("0901", Record.TYPE_OUTGOING, ago - 60_000, false);
        }
        main = TestApp.launchMain();
        activity = (MainActivity) main.getActivity();
        // Tab 0 lists all calls; TestApp.tab returns the CallsListFragment behind a tab.
        list = TestApp.tab(main, 0);
        db = CallDatabaseHelper.getInstance(activity);
    }

    /**
     * Walks every adapter position. A row with a section view contributes its header text; any
     * other row contributes its name. Because headers are counted, row indices in the tests skip
     * past them.
     */
    private static String rows(Fragment list) {
        StringBuilder out = new StringBuilder();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.getView().findViewById(R.id.rv_call)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View row = TestApp.row(list, i);
            out.append(text(row, row.findViewById(R.id.text_section) != null ? R.id.text_section : R.id.text_name)).append('|');
        }
        return out.toString();
    }

    /**
     * Selects the tab first so its list is created and loaded, then renders it as rows.
     */
    private String tab(int tab) {
        ((TabLayout) main.getView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        return rows(TestApp.tab(main, tab));
    }

    /** Pulls the list down to refresh it. */
    private static void pull(Fragment list) throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
        // directly. This gives the same callback a real swipe would, without simulating a touch
        // gesture.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(list.getView().findViewById(R.id.refresh_layout))).onRefresh();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View root, int id) {
        click(root.findViewById(id));
    }

    /**
     * Idles the main looper for 500 ms after the click so loads, dialogs and fragment transactions
     * have settled before the test reads views.
     */
    private static void click(View view) {
        view.performClick();
        TestApp.idle(500);
    }

    private void press(int row, boolean longPress) {
        if (longPress) TestApp.row(list, row).performLongClick(); else TestApp.row(list, row).performClick();
        TestApp.idle(500);
    }

    /**
     * Returns the first fragment of the given class in the list's fragment manager; get() throws
     * if none is showing.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        return type.cast(list.getFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * Opens the option sheet of row 1, which is the record from setUp, and returns the sheet
     * dialog's window so its actions can be tapped.
     */
    private View sheet() {
        tap(TestApp.row(list, 1), R.id.btn_options);
        return shown(CallActionSheetFragment.class).getDialog().getWindow().getDecorView();
    }

    /**
     * Returns the action-mode title, which holds the selected count, or null when the bar is
     * absent or hidden, meaning selection mode is off.
     */
    private String selection() {
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
        return bar == null || bar.getVisibility() != View.VISIBLE ? null
                : ((ActionBarContextView) bar).getTitle().toString();
    }

    @Test
    public void tabsListTheirRecordsNewestFirstUnderDayHeaders() throws Exception {
        start(false);
        tab(1);
        // Only the incoming record exists yet, so the outgoing tab shows its empty-list message.
        assertEquals("No outgoing call recordings", text(TestApp.tab(main, 2).getView(), R.id.text_no_record));
        tab(0);
        // Inserted after launch, so the record appears only once the pull reloads the list.
        TestApp.insertRecord("0902", Record.TYPE_OUTGOING, ago, true);
        pull(list);
        TestApp.idle(100);

        assertEquals("Today|0901|" + day + "|0902|", rows(list));
        // Row 3 is the outgoing 0902 record, after "Today", 0901 and the dated header.
        View row = TestApp.row(list, 3);
        assertEquals(R.drawable.ic_call_made_white_24dp,
                shadowOf(((ImageView) row.findViewById(R.id.image_call_type)).getDrawable()).getCreatedFromResId());
        assertEquals("01:05", text(row, R.id.text_duration));
        // Tab 1 holds incoming calls and tab 2 outgoing ones. Tab 3 shows 0902 alone because it is
        // the only favourite.
        assertEquals("Today|0901|", tab(1));
        assertEquals(day + "|0902|", tab(2));
        assertEquals(day + "|0902|", tab(3));
    }

    @Test
    public void aSecondPullWhileTheFirstLoadReadsListsEachRecordOnceAndStops() throws Exception {
        start(true);
        List<Thread> first = new ArrayList<>();
        List<Runnable> later = new ArrayList<>();
        // The first task runs on a real thread so it can block inside its query. Later tasks are
        // only queued and run by hand after the first finishes. The test checks that the second
        // pull neither duplicates rows nor leaves the spinner running.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (first.isEmpty()) {
                first.add(new Thread(task));
                first.get(0).start();
            } else {
                later.add(task);
            }
        });
        SQLiteDatabase busy = db.getWritableDatabase();
        busy.beginTransaction(); // the first load waits in its query
        pull(list);
        pull(list);
        // Ending the transaction lets the blocked first query finish; the join below waits up to 5
        // s for it.
        busy.endTransaction();
        first.get(0).join(5000);
        later.forEach(Runnable::run);
        TestApp.idle(100);
        // Each of the three records appears exactly once, under its own day header.
        assertEquals("Today|0901|" + day + "|0902|0901|", rows(list));
        assertFalse(((SwipeRefreshLayout) list.getView().findViewById(R.id.refresh_layout)).isRefreshing());
    }

    private static String prefs() {
        // Joins format, bitrate index and bitrate value; -1 marks a missing key.
        return TestApp.prefs().getInt("format_type", -1) + " " + TestApp.prefs().getInt("bitrate", -1) + " "
                + TestApp.prefs().getInt("bitrate_value", -1);
    }

    @Test
    public void formatAndBitrateDialogsStoreTheChoice() throws Exception {
        // Seeds a bitrate choice so the test can see that choosing a format resets it: "1 0 0"
        // after format 1.
        TestApp.prefs().edit().putInt("bitrate", 3).putInt("bitrate_value", 192).commit();
        start(false);
        Toolbar toolbar = main.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_format, 0);
        TestApp.choose(1);
        assertEquals("1 0 0", prefs());
        assertEquals(R.drawable.ic_format_m4a,
                shadowOf(toolbar.getMenu().findItem(R.id.action_format).getIcon()).getCreatedFromResId());
        toolbar.getMenu().performIdentifierAction(R.id.action_bitrate, 0);
        android.widget.ListView rates = TestApp.dialog().getListView();
        // After the reset, the dialog's checked entry is the one labelled "128 kbps".
        assertEquals("128 kbps", rates.getAdapter().getItem(rates.getCheckedItemPosition()).toString());
        // Choosing index 2 stores both the index and its value: "1 2 192".
        TestApp.choose(2);
        assertEquals("1 2 192", prefs());
    }

    @Test
    public void searchFiltersByNameWithoutAccentsOrByNumber() throws Exception {
        // Inserted before start so the launched list already holds it.
        TestApp.insertRecord("0777", Record.TYPE_OUTGOING, ago, false);
        start(false);
        // The name is written both to the contact prefs and to the database row, so the search can
        // match by name.
        CallUtils.getContactPrefs(activity).edit().putString("0777", "Nguyễn Đức").commit();
        db.updateName("0777", "Nguyễn Đức");
        ((Toolbar) main.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        TestApp.idle(100);
        SearchView search = TestApp.top(activity).getView().findViewById(R.id.search);
        Fragment found = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // An unaccented lowercase query is expected to match the accented name. A digit query
        // matches by number, so 0901 shows and 0777 does not.
        search.setQuery("nguyen duc", false);
        TestApp.idle(100);
        assertEquals(day + "|Nguyễn Đức|", rows(found));
        search.setQuery("090", false);
        TestApp.idle(100);
        assertEquals("Today|0901|", rows(found));
    }

    @Test
    public void tappingRowPlaysTheRecordingOrToastsWhenItsFileIsGone() throws Exception {
        // Registers a 60 s duration for the setUp record's file so the shadow player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getFilePath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        start(true);
        // getAllCalls index 1 is the 0902 record, shown at row 3. Deleting its file makes that tap
        // toast instead of playing.
        assertTrue(new File(db.getAllCalls().get(1).getFilePath()).delete());
        press(3, false);
        assertEquals("The recording file no longer exists", ShadowToast.getTextOfLatestToast());
        // Index 2 is the older 0901 record at row 4. Its file now throws IOException when opened,
        // giving the "Could not play" toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(db.getAllCalls().get(2).getFilePath()), new IOException());
        press(4, false);
        assertEquals("Could not play this recording", ShadowToast.getTextOfLatestToast());
        // Neither failure may leave a play dialog open.
        assertTrue(list.getFragmentManager().getFragments().stream().noneMatch(PlayRecordDialogFragment.class::isInstance));
        press(1, false);
        TestApp.idle(1000);
        PlayRecordDialogFragment play = shown(PlayRecordDialogFragment.class);
        View dialog = play.getDialog().getWindow().getDecorView();
        assertEquals("00:01", text(dialog, R.id.text_current_duration));

        tap(dialog, R.id.btn_play_pause);
        TestApp.idle(2000);
        assertEquals("00:01", text(dialog, R.id.text_current_duration));
        SeekBar seek = dialog.findViewById(R.id.seek_bar_duration);
        // 50% of the registered 60 s gives 30 s, so the label reads "00:30" once tracking stops.
        seek.setProgress(50);
        play.onStopTrackingTouch(seek);
        assertEquals("00:30", text(dialog, R.id.text_current_duration));
        tap(dialog, R.id.btn_fav);
        // The dialog's favourite button marks the setUp record, making two favourites together
        // with 0902.
        assertEquals(2, db.getFavoriteCalls().size());
    }

    @Test
    public void sheetTogglesFavouriteSavesTheNoteAndDeletes() throws Exception {
        start(true);
        View sheet = sheet();
        // Toggling the favourite flips the sheet's label and adds the record to the favourites.
        tap(sheet, R.id.action_add_to_fav);
        assertEquals("Remove from favorites", text(sheet, R.id.text_fav));
        assertEquals(2, db.getFavoriteCalls().size());
        tap(sheet, R.id.action_edit);
        ((EditText) TestApp.dialog().findViewById(R.id.edit_text)).setText(" call back ");
        click(TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("call back", db.getCallById(1).getNote());
        assertEquals("call back", text(TestApp.row(list, 1), R.id.text_note));
        // The sheet is opened again and must show the saved note in parentheses.
        assertTrue(text(sheet(), R.id.text_note).endsWith("(call back)"));

        // Deleting the only "Today" record also removes its header and its file on disk.
        tap(sheet(), R.id.action_delete);
        click(TestApp.dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(day + "|0902|0901|", rows(list));
        assertFalse(new File(first.getFilePath()).exists());
    }

    @Test
    public void sheetStartsShareCallAndAddContact() throws Exception {
        start(false);
        View sheet = sheet();
        tap(sheet, R.id.action_share);
        // Sharing goes through a chooser; the inner intent carried in EXTRA_INTENT holds the
        // file's Uri.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(first.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(sheet, R.id.action_call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:0901", call.getAction() + " " + call.getDataString());
        tap(sheet(), R.id.action_add_to_contact);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT + " 0901",
                add.getAction() + " " + add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void selectionModeCountsSelectsAllDeletesAndEnds() throws Exception {
        start(true);
        // A long press selects the row. Tapping the only selected row clears it, which must end
        // selection mode.
        press(1, true);
        press(1, false);
        assertNull(selection());
        press(1, true);
        View window = activity.getWindow().getDecorView();
        // A full back key down/up pair must end selection mode without finishing the activity.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle(500);
        assertNull(selection());
        assertFalse(TestApp.row(list, 1).isActivated() || activity.isFinishing());
        press(1, true);
        // Switching tabs must also end selection mode and clear the row's activated state.
        tab(1);
        assertNull(selection());
        assertFalse(TestApp.row(list, 1).isActivated());
        tab(0);

        press(1, true);
        // A selected row's avatar_back is fully opaque.
        assertEquals(1f, TestApp.row(list, 1).findViewById(R.id.avatar_back).getAlpha(), 0f);
        // Tapping another row while in selection mode toggles it, so the count goes 2, then back
        // to 1.
        press(3, false);
        assertEquals("2", selection());
        press(3, false);
        assertEquals("1", selection());
        // Select all counts the three records, not the headers. A second tap clears everything,
        // which ends the mode.
        tap(window, R.id.action_select_all);
        assertEquals("3", selection());
        tap(window, R.id.action_select_all);
        assertNull(selection());
        press(1, true);
        tap(window, R.id.action_select_all);
        // Deleting a full selection empties the database, removes the files and leaves selection
        // mode.
        tap(window, R.id.action_delete);
        assertNull(selection());
        assertEquals(0, db.getAllCalls().size());
        assertFalse(new File(first.getFilePath()).exists());
    }

    @Test
    public void historyListsThatNumberAndDeletesItsSelection() throws Exception {
        start(true);
        // History opens a screen in main_layout whose child list holds only calls from the tapped
        // row's number, 0901 today and two days ago.
        tap(sheet(), R.id.action_history);
        Fragment history = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        list = (CallsListFragment) history.getChildFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals("Today|0901|" + day + "|0901|", rows(list));
        press(1, true);
        tap(activity.getWindow().getDecorView(), R.id.action_select_all);
        assertEquals("2", selection());
        // Deleting from history removes only that number's two records; 0902 remains.
        tap(activity.getWindow().getDecorView(), R.id.action_delete);
        assertEquals(0, db.getCallsByNumber("0901").size());
        assertEquals(1, db.getAllCalls().size());
        activity.onBackPressed();
        TestApp.idle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout)); // gone with its screen
    }
}
