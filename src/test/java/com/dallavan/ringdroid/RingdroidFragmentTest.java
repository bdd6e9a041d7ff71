/*
 * Tests the cut screen from start to finish in Robolectric: one incoming record is seeded and its
 * audio is served as a 65-second AAC track, and then the screen is reached through the main list's
 * options icon and the action sheet. Each test drives that screen by setting the start and end
 * seek bars in milliseconds and pressing save. The tests then check the labels, the file written
 * next to the recording, the database row count and the durations shown in the main list. The
 * `activity` field is set only by `openCutScreen`, so `rowViews` needs that call first.
 */
package com.dallavan.ringdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.CallActionSheetFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.Record;
import com.superfeedbackforyou.media.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingdroidFragmentTest {

    /**
     * The seeded record's audio file; the cut file is expected in the same folder, under a name
     * derived from this one.
     */
    private File recording;
    /**
     * The recording's exact bytes, handed to the shadow extractor as the track's samples and later
     * compared with the cut file.
     */
    private byte[] samples;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        Record record = TestApp.insertRecord("0123456789", Record.TYPE_INCOMING,
                System.currentTimeMillis() - 60_000, false);
        recording = new File(record.getFilePath());
        // The bytes are read before the track is registered because `addTrack` takes them as the
        // sample data.
        samples = Files.readAllBytes(recording.toPath());
        // The extractor serves the file as one AAC track of 65 s, the length stored in its row.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        // `KEY_DURATION` is in microseconds, so 65_000_000 is 65 s, which the screen shows as
        // "Length: 01:05".
        format.setLong(MediaFormat.KEY_DURATION, 65_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recording.getPath()), format, samples);
    }

    /**
     * Starts the app, opens the only record's action sheet from its options icon and taps cut.
     */
    private RingdroidFragment openCutScreen() {
        MainFragment main = TestApp.launchMain();
        activity = (MainActivity) main.getActivity();

        List<View> options = rowViews(R.id.btn_options);
        // Exactly one options icon is expected, because `setUp` seeds a single record.
        assertEquals(1, options.size());
        options.get(0).performClick();
        // Idling lets the click's posted work run, so the sheet is attached before it is searched
        // for.
        TestApp.idle(100);

        CallActionSheetFragment sheet = findSheet(activity.getSupportFragmentManager().getFragments());
        assertNotNull(sheet);
        sheet.getDialog().findViewById(R.id.action_cut).performClick();
        TestApp.idle(100);

        assertTrue(TestApp.top(activity) instanceof RingdroidFragment);
        return (RingdroidFragment) TestApp.top(activity);
    }

    /**
     * Searches depth-first through each fragment's child manager as well as the top level, because
     * the sheet need not be attached to the activity's own manager; gives null when no level holds
     * one.
     */
    private static CallActionSheetFragment findSheet(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof CallActionSheetFragment) return (CallActionSheetFragment) f;
            CallActionSheetFragment sheet = findSheet(f.getChildFragmentManager().getFragments());
            if (sheet != null) return sheet;
        }
        return null;
    }

    /**
     * Views with the given id in the rows of the main screen's first tab.
     */
    private List<View> rowViews(int id) {
        MainFragment main = (MainFragment) TestApp.top(activity);
        RecyclerView list = TestApp.tab(main, MainFragment.PAGE_ALL_CALLS).getView().findViewById(R.id.rv_call);
        // The list is measured and laid out by hand at 1080×1920 so that its adapter binds rows.
        // Without this, `getChildCount` can be 0 and no row views are found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> views = new ArrayList<>();
        // Only rows laid out within the 1920-pixel height are children here, and rows without a
        // view of this id are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) views.add(view);
        }
        return views;
    }

    private static String text(View root, int id) {
        // The view under `id` must be a `TextView`; any other type throws `ClassCastException`.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets progress in milliseconds, start first and then end; the labels are expected to follow,
     * for example 1000 gives "Start: 00:01".
     */
    private static void choose(View screen, int startMs, int endMs) {
        ((SeekBar) screen.findViewById(R.id.seek_ringdroid_start)).setProgress(startMs);
        ((SeekBar) screen.findViewById(R.id.seek_ringdroid_end)).setProgress(endMs);
    }

    @Test
    public void cutWritesTheRangeToANewFileAndAddsItsRow() throws Exception {
        View screen = openCutScreen().getView();
        assertEquals("Length: 01:05", text(screen, R.id.text_ringdroid_length));

        choose(screen, 1000, 3000);
        assertEquals("Start: 00:01", text(screen, R.id.text_ringdroid_start));
        assertEquals("End: 00:03", text(screen, R.id.text_ringdroid_end));

        // For example, "x.m4a" becomes "x_cut_1000_3000.m4a". If the name has no ".m4a", it stays
        // unchanged and `cut` names the recording itself.
        String name = recording.getName().replace(".m4a", "_cut_1000_3000.m4a");
        File cut = new File(recording.getParentFile(), name);
        // CallsListFragment reads the new file's length through MediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cut.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        screen.findViewById(R.id.btn_ringdroid_save).performClick();
        TestApp.idle(100);

        assertTrue(cut.exists());
        // Robolectric's muxer writes the copied samples as they are.
        assertArrayEquals(samples, Files.readAllBytes(cut.toPath()));
        assertTrue(TestApp.top(activity) instanceof MainFragment);

        // The original row and the new cut's row.
        assertEquals(2, CallDatabaseHelper.getInstance(activity).getAllCalls().size());
        List<String> lengths = new ArrayList<>();
        for (View length : rowViews(R.id.text_duration)) {
            lengths.add(((TextView) length).getText().toString());
        }
        assertEquals(2, lengths.size());
        // The list is passed as the message, so a failure shows the durations actually shown.
        assertTrue(lengths.toString(), lengths.contains("00:02"));
        assertTrue(lengths.toString(), lengths.contains("01:05"));
    }

    @Test
    public void endNotAfterStartIsRefused() {
        RingdroidFragment fragment = openCutScreen();
        View screen = fragment.getView();
        // Start equal to end is the boundary case: the range is refused even though end is not
        // before start.
        choose(screen, 3000, 3000);

        screen.findViewById(R.id.btn_ringdroid_save).performClick();
        TestApp.idle(100);

        assertEquals(activity.getString(R.string.ringdroid_msg_invalid_range), ShadowToast.getTextOfLatestToast());
        // Identity check: the same fragment instance must still be on top, so the screen was
        // neither closed nor replaced.
        assertTrue(TestApp.top(activity) == fragment);
        // No file in the recording's folder may carry the cut marker, which shows nothing was
        // written for the refused range.
        for (String name : recording.getParentFile().list()) {
            assertFalse(name, name.contains("_cut_"));
        }
        assertEquals(1, CallDatabaseHelper.getInstance(activity).getAllCalls().size());
    }
}
