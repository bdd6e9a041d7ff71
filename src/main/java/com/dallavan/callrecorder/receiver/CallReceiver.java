/*
 * Acts on each broadcast's action or call state. An outgoing-call broadcast only stores the dialed
 * number and marks the call outgoing, and a ringing state stores the caller's number and marks it
 * incoming. When the line goes off hook and enable_record is on, it asks CallRecorderService to
 * start with the stored type and number. Going idle always asks the service to stop, then resets
 * the fields. The fields therefore carry data from an earlier broadcast to a later one handled by
 * this same instance.
 */
package com.dallavan.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.model.Record;
import com.dallavan.callrecorder.service.CallRecorderService;

/**
 * Turns the phone's call broadcasts into the record service's actions: recording starts when a
 * call is answered or placed (while recording is enabled) and stops when the call ends.
 */
public class CallReceiver extends BroadcastReceiver {

    /**
     * Null until a ringing or outgoing broadcast sets it; it is passed on as is, so the service
     * can get a null number.
     */
    private String phoneNumber;
    private int callType = Record.TYPE_INCOMING;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing-call broadcast carries no call state, so it stops here after recording the
        // number and type.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            callType = Record.TYPE_OUTGOING;
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            callType = Record.TYPE_INCOMING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // enable_record defaults to false, so nothing starts while the setting is unset.
            if (CallUtils.getDefaultPrefs(context).getBoolean("enable_record", false)) {
                Intent start = new Intent(context, CallRecorderService.class);
                start.setAction("action_start_record");
                start.putExtra("extra_call_type", callType);
                start.putExtra("extra_phone_number", phoneNumber);
                context.startService(start);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // The stop is sent on every idle state, whether or not a start was sent for this call.
            Intent stop = new Intent(context, CallRecorderService.class);
            stop.setAction("action_stop_record");
            context.startService(stop);
            phoneNumber = null;
            // The reset makes the next call count as incoming unless an outgoing broadcast says
            // otherwise.
            callType = Record.TYPE_INCOMING;
        }
    }
}
