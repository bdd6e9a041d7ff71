/*
 * Hosts every screen in one container: on a fresh start it sets the lock state from the app-lock
 * preference, shows the splash and adds the passcode screen over it when locked. The static
 * lockState is shared with the splash screen; onStop sets it back to locked, so onRestart brings
 * the passcode screen back. Selection mode is a single support action mode. Its callback reaches
 * the active list through historyOnTop and currentList, and a history screen on top is always
 * preferred over the current tab's list. Changing page, deleting, or dropping to zero selected
 * ends the selection.
 */
package com.dallavan.callrecorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.fragment.BaseDialogFragment;
import com.dallavan.callrecorder.fragment.CallHistoryFragment;
import com.dallavan.callrecorder.fragment.CallsListFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PasscodeFragment;
import com.dallavan.callrecorder.fragment.SplashFragment;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.superfeedbackforyou.media.callrecorder.R;

import java.util.Locale;

/**
 * The app's only activity. It shows the splash, then the main screen (behind the passcode screen
 * when the app lock is on), and runs the selection mode of the call lists.
 */
public class MainActivity extends AppCompatActivity {
    public static final int LOCK_STATE_LOCKED = 0;
    public static final int LOCK_STATE_UNLOCKED = 18;
    public static final int LOCK_STATE_NO_LOCK = 19;

    /**
     * SplashFragment only opens the main screen while this is 18 (unlocked) or 19 (no lock).
     */
    public static int lockState = LOCK_STATE_LOCKED;

    /**
     * Read in onCreate before anything else, because applyLanguage needs it.
     */
    private SharedPreferences prefs;
    /**
     * Page of the main screen whose list the selection works on; currentList passes it to
     * MainFragment.getRecordFragment.
     */
    private int selectedPosition = MainFragment.PAGE_ALL_CALLS;
    /**
     * Non-null only while selection mode is shown; startSelection relies on that to avoid opening
     * a second mode.
     */
    private ActionMode actionMode;

    private final ActionMode.Callback selectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_excluded_numbers, menu);
            // Refresh stays off for the whole selection and is turned back on in
            // onDestroyActionMode, however the mode ends.
            setListRefreshEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False, because the menu is never changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    // A false result, or having no list at all, ends the mode.
                    if (!toggleListSelectAll()) {
                        finishSelection();
                    }
                    return true;
                case R.id.action_delete:
                    deleteListSelected();
                    // Finishing the mode after deleting clears whatever selection is left and
                    // turns refresh back on.
                    finishSelection();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared here so startSelection can open a new mode and finishSelection becomes a
            // no-op.
            actionMode = null;
            clearListSelection();
            setListRefreshEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and language are set before super.onCreate, so fragments restored there and
        // the layout below already use the chosen locale.
        prefs = CallUtils.getDefaultPrefs(this);
        applyLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The service registers the call receivers, so it runs whenever the app has started.
        startService(new Intent(this, CallRecorderService.class));

        // Only on a fresh start; after a rotation the fragment manager restores the screens, and
        // the static lockState keeps its value.
        if (savedInstanceState == null) {
            lockState = isLockEnabled() ? LOCK_STATE_LOCKED : LOCK_STATE_NO_LOCK;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, SplashFragment.newInstance()).commit();
            // The passcode screen is added over the splash rather than replacing it.
            showLockIfNeeded();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After the app was in the background, onStop has set the state to locked, so the passcode
        // screen returns unless it is already on top.
        showLockIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Coming back from the background asks for the passcode again.
        if (isLockEnabled() && !isChangingConfigurations()) {
            lockState = LOCK_STATE_LOCKED;
        }
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (top instanceof BaseDialogFragment) {
            ((BaseDialogFragment) top).goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 adds a contact: its name is synced into the records, which are then reloaded.
        if (requestCode == 3) {
            // Contacts are synced before the reload, so the reloaded list already shows the new
            // name.
            CallUtils.syncContacts(this);
            CallsListFragment list = currentList();
            if (list != null) {
                list.reloadRecords();
            }
        }
    }

    private boolean isLockEnabled() {
        // The lock is off when the setting was never saved.
        return prefs.getBoolean("enable_app_lock", false);
    }

    private void showLockIfNeeded() {
        // The check on the top fragment keeps the calls from onCreate and onRestart from stacking
        // two passcode screens; commitAllowingStateLoss keeps a commit made after the state was
        // saved from throwing.
        if (isLockEnabled() && lockState == LOCK_STATE_LOCKED
                && !(getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof PasscodeFragment)) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout,
                    PasscodeFragment.newInstance(PasscodeFragment.ACTION_ENTER_PASSWORD)).commitAllowingStateLoss();
        }
    }

    private void applyLanguage() {
        // Without a saved language the system locale is kept.
        String language = prefs.getString("language", null);
        if (language != null) {
            Configuration config = getResources().getConfiguration();
            config.locale = new Locale(language);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /**
     * Clears every screen and shows the main screen.
     */
    public void returnToMainFragment() {
        // Null with INCLUSIVE pops every back-stack entry; replace then removes whatever is still
        // in the container, including the splash and passcode screens.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout, MainFragment.newInstance()).commitAllowingStateLoss();
    }

    /**
     * The selection belongs to the list it was made in, so changing page ends it first.
     */
    public void setSelectedPosition(int position) {
        finishSelection();
        selectedPosition = position;
    }

    public void handleExitRequest() {
        finish();
    }

    public void startSelection() {
        if (actionMode == null) {
            // startSupportActionMode calls onCreateActionMode, which turns refresh off.
            actionMode = startSupportActionMode(selectionCallback);
        }
    }

    /**
     * Shows the number of selected records; none selected ends the selection mode.
     */
    public void updateActionTitle(int count) {
        if (count == 0) {
            finishSelection();
        } else if (actionMode != null) {
            // For example, three selected records show the title "3".
            actionMode.setTitle(String.valueOf(count));
        }
    }

    public void finishSelection() {
        if (actionMode != null) {
            // finish leads to onDestroyActionMode, which clears the list's selection.
            actionMode.finish();
        }
    }

    private CallHistoryFragment historyOnTop() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        return top instanceof CallHistoryFragment ? (CallHistoryFragment) top : null;
    }

    /**
     * The list the selection works on: the current tab of the main screen, or the list that the
     * screen on top (search) shows.
     */
    private CallsListFragment currentList() {
        // A null result means there is no list, and each helper below then does nothing.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (top instanceof MainFragment) {
            return ((MainFragment) top).getRecordFragment(selectedPosition);
        }
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        return content instanceof CallsListFragment ? (CallsListFragment) content : null;
    }

    private void setListRefreshEnabled(boolean enabled) {
        CallHistoryFragment history = historyOnTop();
        CallsListFragment list = currentList();
        // The three helpers below use the same order: the history screen first, then the list.
        if (history != null) {
            history.setRefreshEnabled(enabled);
        } else if (list != null) {
            list.setRefreshEnabled(enabled);
        }
    }

    private void clearListSelection() {
        CallHistoryFragment history = historyOnTop();
        CallsListFragment list = currentList();
        if (history != null) {
            history.clearSelection();
        } else if (list != null) {
            list.clearSelection();
        }
    }

    private boolean toggleListSelectAll() {
        CallHistoryFragment history = historyOnTop();
        CallsListFragment list = currentList();
        if (history != null) {
            return history.toggleSelectAll();
        }
        // Having no list counts as a false result, which ends the mode.
        return list != null && list.toggleSelectAll();
    }

    private void deleteListSelected() {
        CallHistoryFragment history = historyOnTop();
        CallsListFragment list = currentList();
        if (history != null) {
            history.deleteSelected();
        } else if (list != null) {
            list.deleteSelected();
        }
    }
}
