/*
 * On create, it reads the audio track's duration from the file named in the arguments and gives
 * two seek bars, start and end, that range in milliseconds. Save checks that end is after start,
 * disables the button and runs CutTask on the thread pool. The task builds the target name, copies
 * the samples with copyRange and deletes the target on any failure. Its result returns on the main
 * thread through a weak reference; onCutFinished then either tells the listener and leaves the
 * screen, or re-enables save on failure. cutTask is shared by the click, onDestroy and the finish
 * callback.
 */
package com.dallavan.ringdroid;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.fragment.BaseDialogFragment;
import com.superfeedbackforyou.media.callrecorder.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Screen that cuts a part of a recording into a new file beside it. The recordings are MPEG-4
 * AAC, so the samples in range are copied as they are, without decoding. The listener set with
 * setOnCutListener is told about the new file.
 */
public class RingdroidFragment extends BaseDialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String EXTRA_PATH = "extra_path";
    private static final String EXTRA_FLAG = "extra_flag";
    /**
     * Read buffer of 1 MiB, used only when the track format gives no maximum sample size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * Taken from the arguments in onCreate; it may be null, which leaves durationMs at -1.
     */
    private String path;
    // Length of the recording in ms, or -1 when it could not be read.
    private long durationMs;
    private TextView startText;
    private TextView endText;
    private SeekBar startBar;
    private SeekBar endBar;
    private Button saveButton;
    /**
     * The running cut, or null. It is set on save and cleared on finish or destroy, so onDestroy
     * only cancels a live task.
     */
    private CutTask cutTask;
    private OnCutListener cutListener;

    /**
     * Receives the path of the new file after a successful cut.
     */
    public interface OnCutListener {
        void onCutSuccess(String uri);
    }

    /**
     * The flag is only kept in the arguments.
     */
    public static RingdroidFragment newInstance(String path, boolean flag) {
        RingdroidFragment fragment = new RingdroidFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PATH, path);
        args.putBoolean(EXTRA_FLAG, flag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The caller may sit in another FragmentManager (a fragment in a pager, say), which the
     * support library refuses as a target fragment. It is not kept when the fragment is recreated.
     */
    public void setOnCutListener(OnCutListener listener) {
        cutListener = listener;
    }

    /**
     * Path of the cut file: same folder and extension as the original, with the range in ms added
     * to the name. "/a/rec.m4a" cut from 1000 to 3000 gives "/a/rec_cut_1000_3000.m4a".
     */
    private static String buildCutPath(String path, long startMs, long endMs) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // A name without a dot, or starting with one, keeps its full name as the base and gets no
        // extension: "rec" gives "rec_cut_1000_3000".
        return new File(file.getParentFile(), base + "_cut_" + startMs + "_" + endMs + extension).getPath();
    }

    private static int findAudioTrack(MediaExtractor extractor) {
        // The first track whose MIME type starts with "audio/" wins, so video tracks are skipped;
        // -1 means there is none.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    private static long readDurationMs(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int track = findAudioTrack(extractor);
            if (track < 0) return -1;
            MediaFormat format = extractor.getTrackFormat(track);
            // KEY_DURATION is in microseconds, so 65,000,000 becomes 65000 ms. A format without it
            // also gives -1.
            return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) / 1000 : -1;
        } catch (IOException | RuntimeException e) {
            DebugLog.error("RingdroidFragment", "cannot read " + path + ": " + e);
            return -1;
        } finally {
            // Runs on every path, including the early return for a file with no audio track.
            extractor.release();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString(EXTRA_PATH);
        // Read once per creation; with a null path the extractor is never touched.
        durationMs = path != null ? readDurationMs(path) : -1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ringdroid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_ringdroid);
        toolbar.setTitle(R.string.ringdroid_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // -1 is clamped to 0, giving both bars a maximum of 0. Values are milliseconds, so
        // formatDuration can show them directly.
        int max = (int) Math.max(0, durationMs);
        TextView lengthText = (TextView) view.findViewById(R.id.text_ringdroid_length);
        lengthText.setText(getString(R.string.ringdroid_length, CallUtils.formatDuration(max)));

        startText = (TextView) view.findViewById(R.id.text_ringdroid_start);
        endText = (TextView) view.findViewById(R.id.text_ringdroid_end);
        startBar = (SeekBar) view.findViewById(R.id.seek_ringdroid_start);
        endBar = (SeekBar) view.findViewById(R.id.seek_ringdroid_end);
        startBar.setMax(max);
        endBar.setMax(max);
        startBar.setProgress(0);
        endBar.setProgress(max);
        // Listeners are attached after the initial progress is set, so onProgressChanged did not
        // fire for it; showRange below draws the first labels.
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        showRange();

        saveButton = (Button) view.findViewById(R.id.btn_ringdroid_save);
        saveButton.setOnClickListener(this);

        // With an unknown length both bars stay at 0, so any save attempt hits the invalid-range
        // message.
        if (durationMs < 0) {
            Toast.makeText(getActivity(), R.string.ringdroid_msg_read_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // A cut still running stops at its next sample and removes its partial file.
        if (cutTask != null) {
            // cancel(false) does not interrupt the thread; copyRange polls isCancelled. A
            // cancelled AsyncTask skips onPostExecute, so onCutFinished does not run.
            cutTask.cancel(false);
            cutTask = null;
        }
        super.onDestroy();
    }

    private void showRange() {
        startText.setText(getString(R.string.ringdroid_start, CallUtils.formatDuration(startBar.getProgress())));
        endText.setText(getString(R.string.ringdroid_end, CallUtils.formatDuration(endBar.getProgress())));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars share this handler and move independently, so start may pass end; that is only
        // checked on save.
        showRange();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        // Equal values are rejected too, so a cut is never empty.
        if (end <= start) {
            Toast.makeText(getActivity(), R.string.ringdroid_msg_invalid_range, Toast.LENGTH_SHORT).show();
            return;
        }
        // Save stays disabled while a task runs, so only one cut runs at a time; only a failure
        // re-enables it.
        saveButton.setEnabled(false);
        cutTask = new CutTask(this, path, start, end);
        // The pool executor runs the cut alongside other AsyncTasks instead of queuing it behind
        // them.
        cutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the main thread with the new file's path, or null when the cut failed.
     */
    private void onCutFinished(String newPath) {
        // Cleared first so a later onDestroy does not cancel a task that has already finished.
        cutTask = null;
        if (newPath == null) {
            saveButton.setEnabled(true);
            Toast.makeText(getActivity(), R.string.ringdroid_msg_cut_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (cutListener != null) {
            cutListener.onCutSuccess(newPath);
        }
        // Going back is not allowed once the state is saved; the screen then stays.
        if (!isStateSaved()) {
            // getActivity is not null here because onPostExecute calls this only while the
            // fragment is added.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Copies the audio samples from startUs up to endUs of source into a new MPEG-4 file at target,
     * with their times shifted so the new file starts at 0.
     */
    private static void copyRange(String source, String target, long startUs, long endUs, CutTask task) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source);
            int track = findAudioTrack(extractor);
            if (track < 0) throw new IOException("no audio track in " + source);
            MediaFormat format = extractor.getTrackFormat(track);
            // Selecting the track makes readSampleData and advance return only its samples.
            extractor.selectTrack(track);

            // The track format is copied unchanged, so the samples are muxed without re-encoding;
            // addTrack must come before start.
            muxer = new MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outTrack = muxer.addTrack(format);
            muxer.start();

            // The buffer must hold the largest sample the track declares, since each read takes
            // one whole sample.
            int bufferSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_BUFFER_SIZE;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The seek lands on the sync sample at or before startUs, so the first sample read may
            // come slightly early.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (true) {
                // Checked before every sample, so a cancel takes effect within one sample; the
                // exception leads doInBackground to delete the file.
                if (task.isCancelled()) throw new IOException("cancelled");
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                // A negative size marks the end of the stream. A sample at or after endUs is left
                // out: with 1000 to 3000 ms, a sample at 2,999,000 µs is written at 1,999,000 and
                // one at 3,000,000 ends the loop.
                if (size < 0 || time >= endUs) break;
                info.offset = 0;
                info.size = size;
                // The sync sample found by the seek may start a little before startUs.
                info.presentationTimeUs = Math.max(0, time - startUs);
                // The extractor's sync flag becomes the muxer's key-frame flag, so playback can
                // start at those samples.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(outTrack, buffer, info);
                extractor.advance();
            }
            // Reached only when the loop ends normally; on any exception the muxer is released
            // without stop.
            muxer.stop();
        } finally {
            // The muxer is still null when opening the source or finding its track failed.
            if (muxer != null) muxer.release();
            extractor.release();
        }
    }

    // cuts off the main thread and reports back to the fragment if it is still there
    private static class CutTask extends AsyncTask<Void, Void, String> {
        /**
         * A weak reference, so a pending cut does not keep a closed screen in memory.
         */
        private final WeakReference<RingdroidFragment> owner;
        private final String source;
        private final long startMs;
        private final long endMs;

        CutTask(RingdroidFragment fragment, String source, long startMs, long endMs) {
            owner = new WeakReference<>(fragment);
            this.source = source;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Built before the try so the catch can delete it.
            String target = buildCutPath(source, startMs, endMs);
            try {
                // The task holds milliseconds, while the extractor works in microseconds.
                copyRange(source, target, startMs * 1000, endMs * 1000, this);
                return target;
            } catch (IOException | RuntimeException e) {
                DebugLog.error("RingdroidFragment", "cut failed: " + e);
                // Removes any partial output; the delete's result is ignored, including when no
                // file was ever created.
                new File(target).delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String newPath) {
            RingdroidFragment fragment = owner.get();
            // isAdded rules out a fragment that still exists but is detached, whose views and
            // activity are gone.
            if (fragment != null && fragment.isAdded()) {
                fragment.onCutFinished(newPath);
            }
        }
    }
}
