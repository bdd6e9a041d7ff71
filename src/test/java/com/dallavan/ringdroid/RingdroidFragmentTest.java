package com.dallavan.ringdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.CallActionSheetFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.Record;
import com.superfeedbackforyou.media.callrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RingdroidFragmentTest {

    private static final byte[] SAMPLES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    private File recording;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resetDatabase();
        // Skips the first-run "enable recording" prompt on the main screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("enable_record", true).commit();
        // AsyncTasks run their background part at once on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        File folder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
        folder.mkdirs();
        recording = new File(folder, "rec_0123.m4a");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(SAMPLES);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 5_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recording.getPath()), format, SAMPLES);

        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        CallDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertCall(new Record("0123456789", null,
                Record.TYPE_INCOMING, System.currentTimeMillis() - 60_000, "", false,
                recording.getPath(), 5000, today));
    }

    @After
    public void tearDown() throws Exception {
        resetDatabase();
    }

    private static void resetDatabase() throws Exception {
        Field field = CallDatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        CallDatabaseHelper helper = (CallDatabaseHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app, waits for the main screen, opens the first record's sheet and taps cut.
     */
    private RingdroidFragment openCutScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash moves on 200 ms after its task ends.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(topFragment() instanceof MainFragment);

        List<View> options = findRowViews(R.id.btn_options);
        assertEquals(1, options.size());
        options.get(0).performClick();
        idle();

        CallActionSheetFragment sheet = findSheet(activity.getSupportFragmentManager().getFragments());
        assertNotNull(sheet);
        Dialog dialog = sheet.getDialog();
        dialog.findViewById(R.id.action_cut).performClick();
        idle();

        assertTrue(topFragment() instanceof RingdroidFragment);
        return (RingdroidFragment) topFragment();
    }

    private static CallActionSheetFragment findSheet(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof CallActionSheetFragment) return (CallActionSheetFragment) f;
            CallActionSheetFragment sheet = findSheet(f.getChildFragmentManager().getFragments());
            if (sheet != null) return sheet;
        }
        return null;
    }

    private Fragment topFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /**
     * Views with the given id in the rows of the list shown on the main screen.
     */
    private List<View> findRowViews(int id) {
        RecyclerView list = (RecyclerView) ((MainFragment) topFragment()).getRecordFragment(MainFragment.PAGE_ALL_CALLS)
                .getView().findViewById(R.id.rv_call);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) views.add(view);
        }
        return views;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cutWritesTheRangeToANewFileAndAddsItsRow() throws IOException {
        RingdroidFragment fragment = openCutScreen();
        View view = fragment.getView();
        assertTrue(text(view, R.id.text_ringdroid_length).contains("00:05"));

        ((SeekBar) view.findViewById(R.id.seek_ringdroid_start)).setProgress(1000);
        ((SeekBar) view.findViewById(R.id.seek_ringdroid_end)).setProgress(3000);
        assertTrue(text(view, R.id.text_ringdroid_start).contains("00:01"));
        assertTrue(text(view, R.id.text_ringdroid_end).contains("00:03"));

        File cut = new File(recording.getParentFile(), "rec_0123_cut_1000_3000.m4a");
        assertEquals(cut.getPath(), RingdroidFragment.buildCutPath(recording.getPath(), 1000, 3000));
        // CallsListFragment reads the new file's duration through MediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cut.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        view.findViewById(R.id.btn_ringdroid_save).performClick();
        idle();

        assertTrue(cut.exists());
        // Robolectric's muxer writes the copied samples as they are.
        assertArrayEquals(SAMPLES, Files.readAllBytes(cut.toPath()));
        assertTrue(topFragment() instanceof MainFragment);

        List<Record> records = CallDatabaseHelper.getInstance(activity).getAllCalls();
        assertEquals(2, records.size());
        List<String> durations = new ArrayList<>();
        for (View duration : findRowViews(R.id.text_duration)) {
            durations.add(((TextView) duration).getText().toString());
        }
        assertEquals(2, durations.size());
        assertTrue(durations.toString(), durations.contains("00:02"));
        assertTrue(durations.toString(), durations.contains("00:05"));
    }

    @Test
    public void endNotAfterStartIsRefused() {
        RingdroidFragment fragment = openCutScreen();
        View view = fragment.getView();
        ((SeekBar) view.findViewById(R.id.seek_ringdroid_start)).setProgress(3000);
        ((SeekBar) view.findViewById(R.id.seek_ringdroid_end)).setProgress(3000);

        view.findViewById(R.id.btn_ringdroid_save).performClick();
        idle();

        assertEquals(activity.getString(R.string.ringdroid_msg_invalid_range), ShadowToast.getTextOfLatestToast());
        assertTrue(topFragment() instanceof RingdroidFragment);
        String[] files = recording.getParentFile().list();
        for (String name : files) {
            assertFalse(name, name.contains("_cut_"));
        }
        assertEquals(1, CallDatabaseHelper.getInstance(activity).getAllCalls().size());
    }
}
