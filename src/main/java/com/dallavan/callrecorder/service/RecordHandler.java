/*
 * Turns the intents queued by CallRecorderService into call recordings and stored call records.
 * handleMessage passes each Intent to handleIntent, which filters start requests through the
 * exclusion list and the record_from contact rule before startRecording. On API 18 and above a
 * probed AudioRecord feeds an encoder on its own thread; below that a MediaRecorder writes the
 * file directly. Either path ends in finishRecording, which reads the file duration, inserts a
 * Record and may notify. The start fields (phoneNumber, callType, startTime, currentFilePath,
 * bitrate, sampleRate) are written when recording starts and read when it finishes, and the static
 * isRecording flag gates repeated starts.
 */
package com.dallavan.callrecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.appstar.naudio.Conf;
import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.AudioRecorderEncoder;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.model.Record;
import com.dallavan.callrecorder.view.ToastHelper;
import com.superfeedbackforyou.media.callrecorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handler to process the Intents passed on by CallRecorderService.
 *
 * Process recording audio use MediaRecord or AudioRecord.
 */

public class RecordHandler extends Handler {
    /**
     * The foreground and per-call notifications use separate ids, so a call notification never
     * replaces the persistent one; both PendingIntents share one request code, so
     * FLAG_UPDATE_CURRENT updates a single PendingIntent.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 21;
    private static final int CALL_NOTIFICATION_ID = 22;
    private static final int PENDING_INTENT_REQUEST_CODE = 23;

    /**
     * Per-format default bitrates used when bitrate_value is 0; loadRecordSettings multiplies the
     * chosen value by 1024.
     */
    private static final int DEFAULT_BITRATE_FORMAT0 = 5;
    private static final int DEFAULT_BITRATE_FORMAT1 = 128;
    private static final int DEFAULT_BITRATE_FORMAT2 = 128;
    private static final int DEFAULT_BITRATE_FORMAT3 = 8;
    /**
     * Order in which findAudioRecord tries rates; only format 0 starts at the lowest rate, every
     * other format starts at 44100.
     */
    private static final int[] ASCENDING_SAMPLE_RATES = {8000, 11025, 22050, 44100};
    private static final int[] DESCENDING_SAMPLE_RATES = {44100, 22050, 11025, 8000};
    private static final int[] DESCENDING_SAMPLE_RATES_FORMAT1 = {44100, 22050, 11025, 8000};
    private static final int[] DESCENDING_SAMPLE_RATES_FORMAT3 = {44100, 22050, 11025, 8000};

    /**
     * Set by findAudioRecord to the rate that initialized, then read by encodeRecording.
     */
    private int sampleRate;
    private int bitrate;
    /**
     * Indexed by format_type to get the file extension.
     */
    private String[] fileTypes;

    /**
     * Static, so the flag is shared by every handler instance; set on start, cleared in
     * stopRecording.
     */
    public static boolean isRecording = false;
    private String currentFilePath;
    private String phoneNumber;
    private String fileExtension;
    private int callType;
    private long startTime;
    private MediaRecorder mediaRecorder;
    private SharedPreferences preferences;
    private CallRecorderService service;
    private AudioRecord audioRecord;
    /**
     * Set by loadRecordSettings; it must be set before findAudioRecord runs, which buildFilePath
     * ensures on the AudioRecord path.
     */
    private int[] candidateSampleRates;

    public RecordHandler(Looper looper, CallRecorderService service) {
        super(looper);
        this.service = service;
        preferences = CallUtils.getDefaultPrefs(this.service);
        fileTypes = this.service.getResources().getStringArray(R.array.list_file_type);

        // With enable_record off, the foreground notification appears only once an
        // action_start_foreground intent arrives.
        if (preferences.getBoolean("enable_record", false)) {
            startForegroundNotification();
        }
    }

    /**
     * Try to initialize an AudioRecord event at different sample rate,
     * collect the first one available.
     */
    private AudioRecord findAudioRecord(int audioSource) {
        // The rate is the outer loop, then 16-bit before 8-bit, then mono before stereo; with the
        // descending list the first attempt is 44100 Hz, 16-bit, mono.
        for (int rate : candidateSampleRates) {
            for (short bits : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
                for (short channels : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.e("findAudioRecord", "Attempting rate " + rate + "Hz, bits: " + bits + ", channel: " + channels);
                        // getMinBufferSize reports an unsupported combination as ERROR_BAD_VALUE,
                        // so no AudioRecord is built for it.
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channels, bits);

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(audioSource, rate, channels, bits, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                // Found rate is cached for encodeRecording; the source chosen is
                                // cached in preferences so later recordings skip probing the other
                                // source.
                                sampleRate = rate;
                                // VOICE_CALL is cached as 1. Any other source is cached as 2,
                                // matching what the probing paths read back.
                                if (audioSource == MediaRecorder.AudioSource.VOICE_CALL) {
                                    preferences.edit().putInt("use_audio_source", 1).apply();
                                } else {
                                    preferences.edit().putInt("use_audio_source", 2).apply();
                                }

                                return recorder;
                            }
                            // A recorder that failed to initialize is released before the next
                            // attempt so its native resources are not held.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception for one combination is logged and the loops move on to the
                        // next one.
                        Log.e("" + rate + "Exception, keep trying", e.toString());
                    }
                }
            }
        }

        // Null when no rate, encoding and channel combination initializes; startAudioRecordThread
        // checks for this.
        return null;
    }

    private void startForegroundNotification() {
        Intent intent = new Intent(service, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(service,
                PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.msg_enable_to_record))
                .setContentIntent(pendingIntent);

        // show_icon_enable changes only the priority; title and text stay the same.
        if (preferences.getBoolean("show_icon_enable", false)) {
            builder.setPriority(Notification.PRIORITY_MAX);
        } else {
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        // From Lollipop a tinted drawable is used as the small icon; earlier versions use the
        // launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
            builder.setColor(service.getResources().getColor(R.color.green));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Reusing the same id replaces the existing foreground notification, so repeated
        // action_start_foreground intents do not stack.
        service.startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
    }

    /**
     * Case [action_start_record],
     * -    get information including call type, phoneNumber from the intent
     * -    start record via record's setting from preference.
     * Case [action_stop_record],
     * -    stop recording audio.
     * Case [action_start_foreground],
     * -    show foreground notification(in status bar) to alert to users that the record service has started
     * Case [action_stop_foreground],
     * -    stop foreground
     */
    private void handleIntent(Intent intent) {
        // A null intent, as after a sticky restart, or an intent without an action is dropped.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "action_start_record":
                // Start requests are ignored while a recording is active, so duplicate start
                // intents do not open a second recorder.
                if (!isRecording) {
                    String countryCode = CallUtils.getCountryDialCode(service);
                    // Defaults to incoming.
                    callType = intent.getIntExtra("extra_call_type", Record.TYPE_DEFAULT);
                    // The normalized number is what the exclusion check, the contact lookup and
                    // the stored Record all use.
                    phoneNumber = CallUtils.normalizePhone(intent.getStringExtra("extra_phone_number"),
                            countryCode);

                    String exclusion = preferences.getString("excluded_numbers", "");

                    if (!TextUtils.isEmpty(exclusion)) {
                        // excluded_numbers is semicolon-separated; with a leading ';' added and
                        // the number wrapped as ";n;", only whole entries match: ";123;456;"
                        // contains ";456;" but not ";45;".
                        exclusion = ";" + exclusion;
                        String phoneFormat = ";" + phoneNumber + ";";

                        if (!exclusion.contains(phoneFormat)) {
                            startRecording();
                        }
                    } else {
                        startRecording();
                    }
                }
                break;

            case "action_stop_record":
                stopRecording();
                break;

            case "action_start_foreground":
                startForegroundNotification();
                break;

            case "action_stop_foreground":
                // Passing true also removes the foreground notification.
                service.stopForeground(true);
                break;
        }
    }

    /**
     * Show notification when call done.
     *
     * @param record        Record from new Call
     */
    private void showRecordNotification(Record record) {
        String title;
        String message;

        // Every type other than incoming is shown as outgoing.
        if (callType == Record.TYPE_INCOMING) {
            title = service.getString(R.string.notify_title_incoming_call);
            message = service.getString(R.string.notify_msg_incoming_call);
        } else {
            title = service.getString(R.string.notify_title_outgoing_call);
            message = service.getString(R.string.notify_msg_outgoing_call);
        }

        // The contact name is appended when present, otherwise the phone number.
        title = TextUtils.isEmpty(record.getPeopleName()) ?
                (title + " " + record.getPhoneNumber()) :
                (title + " " + record.getPeopleName());

        // This can run on the encoder thread or the handler thread, so the toast is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show(service, message, Toast.LENGTH_SHORT);
            }
        });

        // Sent before the notification is posted.
        service.sendBroadcast(new Intent("com.dallavan.callrecord.FINISH_RECORD"));

        Intent intent = new Intent(service, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(service,
                PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(service)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_telephone_auricular_with_cable);
            builder.setColor(service.getResources().getColor(R.color.green));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }


        NotificationManager notificationManager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each finished call replace the previous call notification;
        // auto-cancel removes it when tapped.
        notificationManager.notify(CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * Load record settings from preference
     */
    private void loadRecordSettings() {
        bitrate = preferences.getInt("bitrate_value", 0);
        // format_type defaults to 2 and picks both the default bitrate and the sample-rate order;
        // a stored bitrate_value of 0 means no bitrate was set.
        int format = preferences.getInt("format_type", 2);

        switch (format) {
            case 0:
                if (bitrate == 0) {
                    bitrate = DEFAULT_BITRATE_FORMAT0;
                }
                candidateSampleRates = ASCENDING_SAMPLE_RATES;
                break;
            case 1:
                if (bitrate == 0) {
                    bitrate = DEFAULT_BITRATE_FORMAT1;
                }
                candidateSampleRates = DESCENDING_SAMPLE_RATES_FORMAT1;
                break;
            case 2:
                if (bitrate == 0) {
                    bitrate = DEFAULT_BITRATE_FORMAT2;
                }
                candidateSampleRates = DESCENDING_SAMPLE_RATES;
                break;
            case 3:
                if (bitrate == 0) {
                    bitrate = DEFAULT_BITRATE_FORMAT3;
                }
                candidateSampleRates = DESCENDING_SAMPLE_RATES_FORMAT3;
                break;
        }

        // Stored and default values alike are scaled: format 2 with no stored bitrate gives 128 *
        // 1024 = 131072.
        bitrate *= 1024;
        // format_type must be a valid index into the list_file_type array.
        fileExtension = fileTypes[format].toLowerCase();
    }

    /**
     * Creates a file path for a recording in progress.
     */
    private String buildFilePath() {
        String rootPath = CallUtils.getStoragePath(service.getApplicationContext());
        // Every new recording re-reads bitrate, sample-rate order and extension here, and callers
        // depend on this side effect before recording starts.
        loadRecordSettings();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // The name has one-second resolution, so two recordings started in the same second get the
        // same path.
        String fileName = simpleDateFormat.format(new Date()) + "." + fileExtension;

        return rootPath + "/" + fileName;
    }

    /**
     * Checks whether to start recording or not.
     * If we decided to record, start calling [startMediaRecorder] or [startAudioRecordThread]
     */
    private void startRecording() {
        // record_from 1 records only numbers saved in the contact prefs, 2 only numbers not saved
        // there, and any other value records every call.
        int record_from = preferences.getInt("record_from", 0);

        switch (record_from) {
            case 1:
                if (CallUtils.getContactPrefs(service).getString(phoneNumber, null) == null) {
                    return;
                }
                break;
            case 2:
                if (CallUtils.getContactPrefs(service).getString(phoneNumber, null) != null) {
                    return;
                }
                break;
            default:
                break;
        }

        if (!isRecording) {
            DebugLog.error("startRecording");

            AudioManager audiomanager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            // Raises the voice-call stream to its maximum before recording; flags 0 shows no
            // volume UI.
            audiomanager.setStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    audiomanager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    0);

            // API 18 and above records through AudioRecord and an encoder thread; older versions
            // use MediaRecorder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startAudioRecordThread();
            } else {
                startMediaRecorder();
            }
        }
    }

    /**
     * Records with MediaRecorder, using the audio source stored in the preferences
     * or probing VOICE_CALL first and falling back to MIC.
     */
    private void startMediaRecorder() {
        startTime = System.currentTimeMillis();
        currentFilePath = buildFilePath();

        try {
            mediaRecorder = new MediaRecorder();
            // Cached source: 1 means VOICE_CALL, 2 means MIC, and 0 means not yet known, so the
            // source is probed.
            int audioSourcePref = preferences.getInt("use_audio_source", 0);

            if (audioSourcePref == 1) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            } else if (audioSourcePref == 2) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            } else {
                // Probe VOICE_CALL with a short test recording, fall back to MIC if it fails
                MediaRecorder mediaRecorderCheck = new MediaRecorder();
                try {
                    mediaRecorderCheck.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                    mediaRecorderCheck.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    mediaRecorderCheck.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    mediaRecorderCheck.setAudioEncodingBitRate(bitrate);
                    // The probe writes a short recording to the same path that the real recorder
                    // later writes to.
                    mediaRecorderCheck.setOutputFile(currentFilePath);
                    mediaRecorderCheck.prepare();
                    mediaRecorderCheck.start();
                    mediaRecorderCheck.stop();
                    mediaRecorderCheck.release();

                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                    preferences.edit().putInt("use_audio_source", 1).apply();
                    DebugLog.debug("Use MediaRecorder.AudioSource.VOICE_CALL");
                } catch (Exception e) {
                    mediaRecorderCheck.release();
                    mediaRecorderCheck = new MediaRecorder();
                    mediaRecorderCheck.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorderCheck.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    mediaRecorderCheck.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    mediaRecorderCheck.setAudioEncodingBitRate(bitrate);
                    mediaRecorderCheck.setOutputFile(currentFilePath);
                    mediaRecorderCheck.prepare();
                    mediaRecorderCheck.start();
                    mediaRecorderCheck.stop();
                    mediaRecorderCheck.release();

                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    preferences.edit().putInt("use_audio_source", 2).apply();
                    DebugLog.debug("Use MediaRecorder.AudioSource.MIC");
                }
            }

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mediaRecorder.setAudioEncodingBitRate(bitrate);
            mediaRecorder.setOutputFile(currentFilePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Set only after start() succeeded, so a failed setup leaves later start intents free
            // to try again.
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.error("prepare() failed", e.toString());
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    /**
     * Start reading audio record to encode to have a file out.
     * Use another thread.
     */
    private void startAudioRecordThread() {
        // The flag is set before any AudioRecord is found.
        isRecording = true;
        startTime = System.currentTimeMillis();
        // buildFilePath also sets candidateSampleRates, which findAudioRecord iterates.
        currentFilePath = buildFilePath();
        DebugLog.error("filePath", currentFilePath);

        int audioSourcePref = preferences.getInt("use_audio_source", 0);
        if (audioSourcePref == 1) {
            audioRecord = findAudioRecord(MediaRecorder.AudioSource.VOICE_CALL);
        } else if (audioSourcePref == 2) {
            audioRecord = findAudioRecord(MediaRecorder.AudioSource.MIC);
        } else {
            // Try VOICE_CALL first, fall back to MIC
            audioRecord = findAudioRecord(MediaRecorder.AudioSource.VOICE_CALL);
            if (audioRecord == null) {
                audioRecord = findAudioRecord(MediaRecorder.AudioSource.MIC);
                DebugLog.error("Use MediaRecorder.AudioSource.MIC");
            }
        }

        if (audioRecord != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // On M and above the recorder and its session id are passed to
                    // Conf.setArecord; link errors and other exceptions are only printed, so
                    // recording still starts.
                    Conf.getInstance().setArecord(audioRecord, audioRecord.getAudioSessionId(), 0);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            audioRecord.startRecording();
            // Encoding runs on a separate thread so the handler thread stays free to process later
            // intents such as action_stop_record.
            Thread recorderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    encodeRecording();
                }
            }, "AudioRecorder Thread");
            recorderThread.start();
        } else {
            DebugLog.error("Error", "AudioRecord null");
        }
    }

    /**
     * Below API 18, stop and release [mediaRecorder] if it exists and finish the record.
     * Set [isRecording] with flag false.
     */
    private void stopRecording() {
        DebugLog.error("stopRecording");

        if (isRecording) {
            // On API 18 and above this method only clears isRecording; finishRecording is then
            // reached from encodeRecording once encodeAudio returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                finishRecording();
            }
            isRecording = false;
        }
    }

    private void encodeRecording() {
        try {
            // Uses the bitrate from loadRecordSettings, the sampleRate found by findAudioRecord
            // and a channel count of 1.
            AudioRecorderEncoder audioRecorderEncoder = new AudioRecorderEncoder(bitrate, sampleRate, 1);
            audioRecorderEncoder.setOutputPath(currentFilePath);
            audioRecorderEncoder.prepare();

            DebugLog.error("Encoding audio recorder");
            audioRecorderEncoder.encodeAudio(audioRecord, sampleRate);
            // The file is finalized by encoder stop before finishRecording reads its duration, all
            // on the recorder thread.
            audioRecord.release();
            audioRecorderEncoder.stop();

            finishRecording();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "Prepare audio encoder failed " + e.toString());

            // On failure the AudioRecord is still released, but no Record is stored and no
            // notification is shown.
            audioRecord.release();
        }
    }

    private void finishRecording() {
        // Insert Record event to Database
        Uri uri = Uri.parse(currentFilePath);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(service, uri);
        // The duration metadata is in milliseconds and is stored as the file duration.
        int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences contactPref = CallUtils.getContactPrefs(service);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Record record = new Record();
        record.setPhoneNumber(phoneNumber);
        // The name comes from the contact prefs keyed by the normalized number; it is null for an
        // unsaved number, and the notification then shows the number.
        record.setPeopleName(contactPref.getString(phoneNumber, null));
        record.setType(callType);
        record.setCallAt(startTime);
        record.setFilePath(currentFilePath);
        record.setFileDuration(duration);
        // callAt is the start time while createDay is the finish date, so a call that runs past
        // midnight has a createDay one day after its start.
        record.setCreateDay(simpleDateFormat.format(new Date()));

        CallDatabaseHelper.getInstance(service).insertCall(record);

        // Show Notification
        if (preferences.getBoolean("show_notification", false)) {
            showRecordNotification(record);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Only Intent payloads are handled; arg1 and any other obj are ignored.
        if (msg.obj instanceof Intent) {
            handleIntent((Intent) msg.obj);
        }
    }
}
