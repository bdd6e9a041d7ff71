/*
 * Checks that both boot broadcasts start CallRecorderService. Each action is sent alone and the
 * next started service is read right after it, so each assertion matches the service to the
 * broadcast that caused it.
 */
package com.dallavan.callrecorder.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.service.CallRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootAndQuickBootStartTheRecordService() throws Exception {
        TestApp.reset();
        Application app = RuntimeEnvironment.getApplication();
        for (String boot : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            app.sendBroadcast(new Intent(boot));
            // Runs the queued broadcast delivery so the receiver's startService call is recorded
            // before it is read.
            TestApp.idle(0);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());
        }
    }
}
