/*
 * Plays one recorded call in a dialog with a seek bar, a play/pause button and a favorite toggle.
 * onCreate loads the Record by id from CallDatabaseHelper, prepares the MediaPlayer synchronously
 * and starts playback, and onCreateDialog builds the views and their listeners. progressRunnable
 * polls the player every 200 ms while it is playing to move the seek bar and current-time text;
 * play/pause, seek-bar tracking and completion post or remove that callback to start or stop
 * polling. Playback is paused in onStop, the player is released in onDestroy, and the dialog
 * closes on pause whenever the app lock is enabled.
 */
package com.dallavan.callrecorder.fragment;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.model.Record;
import com.dallavan.callrecorder.view.ToastHelper;
import com.superfeedbackforyou.media.callrecorder.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PlayRecordDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private MediaPlayer player;
    private Record record;

    private Handler handler = new Handler();
    /**
     * Reschedules itself only while the player is playing, so after a pause or the end it stops at
     * the next check; callers restart it with handler.post.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying()) {
                long duration = player.getDuration();
                long currentPos = player.getCurrentPosition();
                durationText.setText(CallUtils.formatDuration(currentPos));
                // Position and duration in milliseconds become the seek-bar value through
                // CallUtils.percentOf, the reverse of the scaleRound call in onStopTrackingTouch.
                int progress = CallUtils.percentOf(currentPos, duration);
                seekBar.setProgress(progress);
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Shows the current position; the total length goes to a separate view built in
     * onCreateDialog.
     */
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView playPauseButton;

    /**
     * The record id travels in the arguments and is read back in onCreate.
     */
    public static PlayRecordDialogFragment newInstance(int recordId) {
        PlayRecordDialogFragment fragment = new PlayRecordDialogFragment();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int recordId = getArguments().getInt("extra_call_id");
        record = CallDatabaseHelper.getInstance(getActivity()).getCallById(recordId);
        player = new MediaPlayer();
        // At the end of playback polling stops and the button returns to the play icon.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressRunnable);
                playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
            }
        });

        try {
            // prepare() is synchronous. If it throws IOException, a toast is shown and no dialog
            // is built or shown.
            player.setDataSource(record.getFilePath());
            player.prepare();
            // Playback starts as soon as the fragment is created, before the dialog is shown.
            player.start();
            handler.post(progressRunnable);
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View container = getActivity().getLayoutInflater().inflate(R.layout.dialog_play_record, null);
        // This local view shows the total length and is set once below; the field of the same name
        // holds the moving current position.
        TextView durationText = (TextView) container.findViewById(R.id.text_duration);
        TextView nameText = (TextView) container.findViewById(R.id.text_people_name);
        TextView timeText = (TextView) container.findViewById(R.id.text_call_at);
        final ImageView favButton = (ImageView) container.findViewById(R.id.btn_fav);

        this.durationText = (TextView) container.findViewById(R.id.text_current_duration);
        seekBar = (SeekBar) container.findViewById(R.id.seek_bar_duration);

        playPauseButton = (ImageView) container.findViewById(R.id.btn_play_pause);
        // Only the hour and minute of the call are shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Falls back to the phone number when the record has no contact name.
        if (TextUtils.isEmpty(record.getPeopleName())) {
            nameText.setText(record.getPhoneNumber());
        } else {
            nameText.setText(record.getPeopleName());
        }

        timeText.setText(dateFormat.format(record.getCallAt()));
        durationText.setText(CallUtils.formatDuration(player.getDuration()));

        if (record.isFavorite()) {
            favButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        } else {
            favButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }

        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is applied to the in-memory record first, then persisted with
                // updateCall.
                record.setFavorite(!record.isFavorite());
                if (record.isFavorite()) {
                    favButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                    ToastHelper.show(getActivity(), R.string.action_add_to_favorites_list, Toast.LENGTH_SHORT);
                } else {
                    favButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    ToastHelper.show(getActivity(), R.string.action_remove_favorites_list, Toast.LENGTH_SHORT);
                }

                // save to database
                int count = CallDatabaseHelper.getInstance(getActivity()).updateCall(record);
                // Refresh runs only when the update changed a row; the cast requires the target
                // fragment to be a CallsListFragment.
                if (count > 0) {
                    // refresh the calling list
                    ((CallsListFragment) getTargetFragment()).refreshOtherTabs();
                }

            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing removes the polling callback and resuming posts it again, keeping the
                // icon in step with the player.
                if (player.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    player.pause();
                    handler.removeCallbacks(progressRunnable);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    player.start();
                    handler.post(progressRunnable);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(container);
        AlertDialog dialog = builder.create();
        // The window can be null, so the animation style is set only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before the handler is dropped, so no pending poll runs against the
        // released player.
        handler.removeCallbacks(progressRunnable);
        handler = null;

        // Releases the player's resources; player is then set to null, which onStop checks.
        player.release();
        player = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // With the app lock on, the dialog closes whenever the fragment pauses.
        boolean enableLock = CallUtils.getDefaultPrefs(getActivity())
                .getBoolean("enable_app_lock", false);
        if (enableLock) {
            dismiss();
        }
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling during a drag so the runnable does not move the thumb under the finger.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only pauses playback that is running, and updates the button to match.
        if (player != null && player.isPlaying()) {
            player.pause();
            playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
            handler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressRunnable);
        int duration = player.getDuration();
        // Progress is mapped back to milliseconds with CallUtils.scaleRound over the full
        // duration; the text and player are set to that point before polling resumes.
        int seekDuration = CallUtils.scaleRound(this.seekBar.getProgress(), duration);
        durationText.setText(CallUtils.formatDuration(seekDuration));
        player.seekTo(seekDuration);
        handler.post(progressRunnable);
    }
}
