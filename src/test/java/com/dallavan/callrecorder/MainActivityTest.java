/*
 * Robolectric tests of how MainActivity starts, each beginning from TestApp.reset, which locks the
 * app, turns recording on and runs AsyncTasks at once. The first checks that the splash ends on
 * MainFragment with four tabs and the lock cleared. The second queues the sync tasks and runs them
 * only after the activity is destroyed. The third sets an app-lock password and expects the
 * passcode screen, with no main screen created.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PasscodeFragment;
import com.superfeedbackforyou.media.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @Test
    public void splashLeadsToMainScreenWithFourTabs() {
        MainFragment main = TestApp.launchMain();
        TabLayout tabs = main.getView().findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(MainActivity.LOCK_STATE_NO_LOCK, MainActivity.lockState);
    }

    @Test
    public void leavingTheSplashWhileItsSyncRunsDoesNotCrash() {
        List<Runnable> syncs = new ArrayList<>();
        // Replaces reset's run-at-once executor, so tasks are only collected here and run later by
        // hand.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.pause().resume(); // screen off and on: a second sync starts
        app.pause().stop().destroy();
        // Running the queued tasks after destroy checks that their results do not touch the dead
        // activity; the test fails if any of them throws.
        syncs.forEach(Runnable::run);
        assertEquals(2, syncs.size());
    }

    @Test
    public void appLockShowsPasscodeInsteadOfMainScreen() {
        // commit writes before launch, so the activity sees the lock on its first read.
        TestApp.prefs().edit().putBoolean("enable_app_lock", true).putString("password", "1234").commit();
        MainActivity activity = TestApp.launch();
        assertTrue(TestApp.top(activity) instanceof PasscodeFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof MainFragment));
    }
}
