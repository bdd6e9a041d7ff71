/*
 * Static helpers shared by the Robolectric tests. reset must run before each test: it mounts
 * storage and clears CallDatabaseHelper's singleton by reflection so the next getInstance builds a
 * new one. It also locks the app, clears the recording flag, makes AsyncTasks run on the calling
 * thread and turns recording on. launch drives MainActivity through its lifecycle and advances the
 * main looper for the splash; launchMain, tab, row, dialog and choose then reach into the result.
 * insertRecord writes a small file into the storage folder and a matching database row.
 */
package com.dallavan.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.fragment.CallsListFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.Record;
import com.dallavan.callrecorder.service.RecordHandler;
import com.superfeedbackforyou.media.callrecorder.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Test support: a fresh phone (mounted storage, empty database), the app started as a user starts
 * it, and records stored the way the app stores them.
 */
public final class TestApp {

    /**
     * Only static helpers, so it cannot be instantiated.
     */
    private TestApp() {
    }

    /** Mounted storage, no database yet, AsyncTasks run at once, recording prompt answered. */
    public static void reset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Found by the field name "instance", which must match CallDatabaseHelper's static field.
        Field instance = CallDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // lockState and isRecording are static, so they would otherwise carry over from one test
        // to the next in the same JVM.
        MainActivity.lockState = MainActivity.LOCK_STATE_LOCKED;
        RecordHandler.isRecording = false;
        // Every AsyncTask now runs on the thread that starts it, before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit, not apply, so the value is written before any launch reads it.
        prefs().edit().putBoolean("enable_record", true).commit();
    }

    public static SharedPreferences prefs() {
        // The same application the activity runs in, so the tests and the app share one
        // preferences file.
        return CallUtils.getDefaultPrefs(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity and lets the splash run. */
    public static MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper's clock by 500 ms and runs whatever falls due; launchMain fails if
        // the splash has not given way to the main screen by then.
        idle(500);
        return activity;
    }

    /** Starts the app and returns its main screen. */
    public static MainFragment launchMain() {
        Fragment top = top(launch());
        if (!(top instanceof MainFragment)) {
            // The message names the fragment actually shown, or null if the container is empty.
            throw new AssertionError("main screen not shown: " + top);
        }
        return (MainFragment) top;
    }

    public static CallsListFragment tab(MainFragment main, int position) {
        // Lets pending fragment work run first, so the pager's tab fragment exists when it is
        // asked for.
        idle(100);
        return main.getRecordFragment(position);
    }

    /** The row at the given position (day headers count) of a call list, laid out. */
    public static View row(Fragment list, int position) {
        RecyclerView rows = list.getView().findViewById(R.id.rv_call);
        // The list needs a size before it binds rows; 1080x1920 px is used here.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition gives null for a position outside the laid-out rows, so
        // asking for one ends in a NullPointerException.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void idle(long millis) {
        // The paused looper's clock moves forward by exactly this much, running posted work as it
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The dialog shown last. */
    public static android.support.v7.app.AlertDialog dialog() {
        // Null when no dialog has been shown; a dialog of another type fails the cast.
        return (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps the item at position in the list of the dialog shown last. */
    public static void choose(int position) {
        android.widget.ListView list = dialog().getListView();
        // Builds a fresh item view from the adapter and passes the position as both position and
        // id, then idles so the click's effects run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(100);
    }

    public static Fragment top(MainActivity activity) {
        // The fragment currently in the activity's main_layout container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** A recording file with the given bytes and its row, as RecordHandler stores them. */
    public static Record insertRecord(String number, int type, long callAt, boolean favorite) throws Exception {
        File folder = new File(CallUtils.getStoragePath(RuntimeEnvironment.getApplication()));
        // Named after callAt, so two records with the same time share one file. The four bytes are
        // not real audio.
        File file = new File(folder, callAt + ".m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        Record record = new Record();
        record.setPhoneNumber(number);
        record.setType(type);
        record.setCallAt(callAt);
        record.setFavorite(favorite);
        record.setFilePath(file.getPath());
        // 65000 ms, which formatDuration shows as "01:05".
        record.setFileDuration(65000);
        // Eight digits, year then month then day, in the default locale and time zone.
        record.setCreateDay(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt)));
        CallDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertCall(record);
        return record;
    }
}
