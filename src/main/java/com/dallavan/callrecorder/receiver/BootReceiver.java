/*
 * Starts CallRecorderService without an action for every broadcast it gets; which broadcasts
 * arrive depends on how the receiver is registered.
 */
package com.dallavan.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.callrecorder.service.CallRecorderService;

/**
 * Starts the record service after the phone boots, so its call receivers listen again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CallRecorderService.class));
    }
}
