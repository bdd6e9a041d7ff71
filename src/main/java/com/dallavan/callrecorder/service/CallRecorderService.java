/*
 * Runs call recording as a started service. onCreate starts a background HandlerThread whose
 * looper drives a RecordHandler, then registers receivers for outgoing-call, phone-state and boot
 * broadcasts at runtime. Each onStartCommand wraps its Intent in a Message and queues it, so all
 * recording work runs one message at a time on that background thread instead of the main thread.
 * onDestroy unregisters both receivers and quits the looper.
 */
package com.dallavan.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.receiver.BootReceiver;
import com.dallavan.callrecorder.receiver.CallReceiver;

/**
 * Record Service.
 *
 * Registers the call receivers and hands every start command to a RecordHandler.
 **/
public class CallRecorderService extends Service {

    /**
     * Created in onCreate; onStartCommand and onDestroy both dereference it, so neither may run
     * before onCreate.
     */
    private RecordHandler recordHandler;
    private IBinder binder = new LocalBinder();
    private CallReceiver callReceiver;
    private BootReceiver bootReceiver;

    /**
     * Get the Service instance.
     */
    public class LocalBinder extends Binder {
        public CallRecorderService getService() {
            return CallRecorderService.this;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.error("service created");
        // Background-priority thread; RecordHandler processes queued messages on it in arrival
        // order.
        HandlerThread thread = new HandlerThread("RecordServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        recordHandler = new RecordHandler(serviceLooper, this);

        // Register receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // The standard boot action and the quick-boot power-on action both route to BootReceiver.
        intentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
        bootReceiver = new BootReceiver();
        registerReceiver(bootReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
        // Quitting the looper discards any messages still queued and ends the HandlerThread, so
        // intents sent after this are never handled.
        recordHandler.getLooper().quit();
        DebugLog.error("service destroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.error("service onStartCommand");
        Message message = recordHandler.obtainMessage();
        // The start id travels in arg1, but RecordHandler.handleMessage reads only obj.
        message.arg1 = startId;
        message.obj = intent;
        recordHandler.sendMessage(message);
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which handleIntent ignores.
        return START_STICKY;
    }
}
