/*
 * Tests the recording service end to end under Robolectric. Phone-state and outgoing-call
 * broadcasts are sent, and deliverStarts hands the resulting startService intents to a single
 * service instance. The tests then wait for the encoder thread before checking the file, the
 * database row and the notification. setUp fakes a "vn" SIM so "+84" numbers are stored in local
 * form, and maps one of them to a contact name. It also installs an AAC encoder that copies input
 * to output. answer and call wait for a new non-empty file and register a 4 s duration that the
 * stored row must carry.
 */
package com.dallavan.callrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.core.CallDatabaseHelper;
import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.Record;
import com.superfeedbackforyou.media.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first delivered intent and reused afterwards. Like the system, each command
     * gets the next startId.
     */
    private ServiceController<CallRecorderService> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("vn");
        CallUtils.getContactPrefs(app).edit().putString("0912345678", "Alice").commit();
        // This phone's AAC encoder takes input buffers larger than one second of audio.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    @Test
    public void firstRunPromptAndDrawerSwitchTurnRecordingOnAndOff() {
        // With recording disabled, launching shows the first-run prompt and starts no foreground
        // service.
        TestApp.prefs().edit().putBoolean("enable_record", false).commit();
        MainFragment main = TestApp.launchMain();
        deliverStarts();
        assertEquals(0, notifications().size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the prompt must send the start-foreground action, store the choice and post
        // one notification.
        assertTrue(deliverStarts().contains("action_start_foreground"));
        assertTrue(TestApp.prefs().getBoolean("enable_record", false));
        assertEquals(1, notifications().size());

        // Confirming the drawer switch must send only the stop-foreground action and remove the
        // notification.
        main.getView().findViewById(R.id.btn_enable_record).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("action_stop_foreground"), deliverStarts());
        assertFalse(TestApp.prefs().getBoolean("enable_record", true));
        assertEquals(0, notifications().size());
    }

    @Test
    public void incomingAndOutgoingCallsAreRecordedStoredAndNotified() throws Exception {
        // Turned on so each stored call posts a notification titled with the caller's name or
        // number.
        TestApp.prefs().edit().putBoolean("show_notification", true).commit();
        MainFragment main = TestApp.launchMain();
        RecyclerView list = TestApp.tab(main, 0).getView().findViewById(R.id.rv_call);
        deliverStarts();
        assertEquals(0, list.getAdapter().getItemCount());

        // A null dialed number means an incoming ring. The stored row uses the local form and the
        // contact name, with type 1.
        File incoming = call(null, "+84912345678");
        assertRow(incoming, "0912345678", "Alice", 1);
        assertTrue(notified("Alice"));
        assertTrue(list.getAdapter().getItemCount() > 0);

        // At 12.300 s past the epoch second this sleeps 700 ms, so the second call starts in a new
        // second and its file name differs.
        Thread.sleep(1000 - new Date().getTime() % 1000); // file names are per second
        File outgoing = call("0987654321", null);
        // A dialed number with no saved name is stored with a null name and type 2.
        assertRow(outgoing, "0987654321", null, 2);
        assertTrue(notified("0987654321"));
        assertTrue(app.getDatabasePath("callRecorder").exists()); // kept in the app's own storage
    }

    @Test
    public void aMicThatFailsMidCallEndsTheRecordingAndKeepsIt() throws Exception {
        AtomicBoolean dead = new AtomicBoolean();
        // The fake mic returns full buffers until the flag is set, then ERROR_DEAD_OBJECT. No IDLE
        // state is ever sent, so only the read failure can end the recording, and the row must
        // still be stored.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return dead.get() ? AudioRecord.ERROR_DEAD_OBJECT : size;
            }
        });
        app.startService(new Intent(app, CallRecorderService.class));
        deliverStarts();
        File file = answer(null, "+84912345678");
        dead.set(true);
        joinEncoder();
        assertFalse(RecordHandler.isRecording);
        assertRow(file, "0912345678", "Alice", 1);
    }

    @Test
    public void excludedNumbersAndRecordFromRulesDecideWhatIsRecorded() throws Exception {
        app.startService(new Intent(app, CallRecorderService.class));
        deliverStarts();
        // The list is semicolon-separated. The "+84" caller is excluded because it matches the
        // stored local form.
        TestApp.prefs().edit().putString("excluded_numbers", "0111;0912345678;").commit();
        assertFalse(recorded("+84912345678"));
        assertTrue(recorded("0987654321"));

        // With record_from 1, only the number with a saved contact name is recorded; with 2, only
        // the other one is.
        TestApp.prefs().edit().remove("excluded_numbers").putInt("record_from", 1).commit();
        assertFalse(recorded("0987654321"));
        assertTrue(recorded("+84912345678"));

        TestApp.prefs().edit().putInt("record_from", 2).commit();
        assertFalse(recorded("+84912345678"));
        assertTrue(recorded("0987654321"));

        // Turning recording off stops even a number that every other rule allows.
        TestApp.prefs().edit().putBoolean("enable_record", false).commit();
        assertFalse(recorded("0987654321"));
    }

    /** Hands the app's startService intents to the service, as the system would, and lets it handle them. */
    private List<String> deliverStarts() {
        // Delivers queued broadcasts first, so their startService calls are recorded before they
        // are drained.
        TestApp.idle(0);
        List<String> actions = new ArrayList<>();
        // Drains every pending start intent in order, recording each action for the caller.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(CallRecorderService.class, i).create();
            }
            service.withIntent(i).startCommand(0, ++startId);
            actions.add(i.getAction());
        }
        // The service's handler looper runs on its own thread and is not idled with the main
        // looper. Only live threads are idled, skipping loopers left from earlier services.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("RecordServiceHandler") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // Idles again for work the handler posted back to the main thread.
        TestApp.idle(0);
        return actions;
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        deliverStarts();
    }

    private boolean recorded(String number) throws InterruptedException {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Sampled while the call is off hook, because hanging up ends the recording.
        boolean recording = RecordHandler.isRecording;
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Waits for the encoder so the next check starts with no recording in progress.
        joinEncoder();
        return recording;
    }

    /** Rings (or dials), answers and hangs up once audio is written. */
    private File call(String dialed, String ringing) throws Exception {
        File file = answer(dialed, ringing);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        joinEncoder();
        TestApp.idle(100);
        return file;
    }

    /** Rings (or dials) and answers; returns the file once audio is written, which the phone gives a 4 s duration. */
    private File answer(String dialed, String ringing) throws Exception {
        File folder = new File(CallUtils.getStoragePath(app));
        // Names present before the call are remembered, so only the new recording is picked up.
        List<String> before = Arrays.asList(folder.list());
        if (dialed != null) {
            app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, dialed));
        } else {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, ringing);
        }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        File file = null;
        // Polls every 20 ms up to 250 times, about 5 s. A file counts only if it is new and
        // non-empty, meaning the encoder has written audio.
        for (int i = 0; i < 250 && file == null; i++, Thread.sleep(20)) {
            for (String name : folder.list()) {
                File f = new File(folder, name);
                file = before.contains(name) || f.length() == 0 ? file : f;
            }
        }
        assertNotNull("no audio recorded", file);
        // Registers a 4000 ms duration for this path so the service stores a 4 s duration for the
        // row.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        return file;
    }

    private static void joinEncoder() throws InterruptedException {
        // Waits up to 5 s for each thread named "AudioRecorder Thread"; returns at once when none
        // is running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AudioRecorder Thread")) {
                thread.join(5000);
            }
        }
    }

    private void assertRow(File file, String number, String name, int type) {
        // Takes the first row stored for the number; fails if there is none.
        Record row = CallDatabaseHelper.getInstance(app).getCallsByNumber(number).get(0);
        assertEquals(name, row.getPeopleName());
        assertEquals(type, row.getType());
        assertEquals(4000, row.getFileDuration());
        assertEquals(file.getPath(), row.getFilePath());
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private boolean notified(String text) {
        // String.valueOf turns a missing title into "null", so the match fails instead of
        // throwing.
        return notifications().stream().anyMatch(
                n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text));
    }
}
