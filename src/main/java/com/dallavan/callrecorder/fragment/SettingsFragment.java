/*
 * Shows the app's settings screen and keeps each row in step with values stored in shared
 * preferences. onViewCreated loads the preferences, binds the views and fills every summary and
 * switch from the stored values. Taps on the rows all go to one onClick switch, which opens a
 * choice dialog, flips a flag or pushes another screen. The choice dialogs save the picked
 * position or code and update the summary at once. The passcode screen is opened with this
 * fragment as its target, and its result arrives in onActivityResult, which updates the lock
 * switch and the change-password row.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.core.CallUtils;
import com.dallavan.callrecorder.core.DebugLog;
import com.dallavan.callrecorder.core.DialogUtils;
import com.dallavan.callrecorder.view.ToastHelper;
import com.superfeedbackforyou.media.callrecorder.R;

import java.util.Locale;

/**
 * This fragment is the click listener for every row registered in bindViews, so a new row needs
 * both a registration there and a case in onClick.
 */
public class SettingsFragment extends BaseDialogFragment implements View.OnClickListener {
    private SwitchCompat appLockSwitch;
    private SwitchCompat notificationSwitch;
    private View changePasswordRow;
    private TextView recordFromSummary;
    private TextView languageSummary;
    private TextView passwordTitle;
    private TextView autoDeleteSummary;
    /**
     * Set in onViewCreated; every update, dialog and click handler reads or writes it, so none of
     * them may run before that.
     */
    private SharedPreferences prefs;
    /**
     * Loaded by updateRecordFromSummary and later indexed by the record-from dialog callback with
     * the chosen position.
     */
    private String[] recordFromOptions;
    /**
     * Loaded by updateAutoDeleteSummary; the auto-delete dialog callback indexes it with the
     * position the user picks.
     */
    private String[] autoDeleteOptions;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Only the summaries, switches and the change-password row are kept in fields; the other rows
     * are looked up just to attach the listener, and each id registered here has a matching case
     * in onClick.
     */
    private void bindViews(View rootView) {
        recordFromSummary = (TextView) rootView.findViewById(R.id.record_from_summary);
        languageSummary = (TextView) rootView.findViewById(R.id.language_summary);
        passwordTitle = (TextView) rootView.findViewById(R.id.title_change_pass);
        appLockSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_app_lock);
        notificationSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_show_notification);
        changePasswordRow = rootView.findViewById(R.id.change_password);
        autoDeleteSummary = (TextView) rootView.findViewById(R.id.summary_auto_delete);
        rootView.findViewById(R.id.record_from).setOnClickListener(this);
        rootView.findViewById(R.id.excluded_numbers).setOnClickListener(this);
        rootView.findViewById(R.id.app_lock).setOnClickListener(this);
        changePasswordRow.setOnClickListener(this);
        rootView.findViewById(R.id.show_notification).setOnClickListener(this);
        rootView.findViewById(R.id.language).setOnClickListener(this);
        rootView.findViewById(R.id.about).setOnClickListener(this);
        rootView.findViewById(R.id.auto_delete_record).setOnClickListener(this);
    }

    private void updateAutoDeleteSummary() {
        // The stored value is a position in list_auto_delete, default 0, so it must be a valid
        // index into that array.
        int index = prefs.getInt("auto_delete_record", 0);
        autoDeleteOptions = getResources().getStringArray(R.array.list_auto_delete);
        autoDeleteSummary.setText(autoDeleteOptions[index]);
    }

    private void updateNotificationSwitch() {
        boolean showNotification = prefs.getBoolean("show_notification", false);
        notificationSwitch.setChecked(showNotification);
    }

    private void updateRecordFromSummary() {
        // Stored as a position in list_record_from, default 0; the chosen label is put into the
        // setting_summary_record_calls_from format string, so position 0 shows the first entry of
        // the array inside that text.
        int index = prefs.getInt("record_from", 0);
        recordFromOptions = getResources().getStringArray(R.array.list_record_from);
        recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from, recordFromOptions[index]));
    }

    private void updateLanguageSummary() {
        try {
            // A null value means no language has been picked, so the device's default language
            // code is shown instead.
            String language = prefs.getString("language", null);
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }
            // The Locale holds only a language code, and getDisplayLanguage names it in the
            // current default locale, so a stored "fr" shows as "French" on an English device.
            Locale locale = new Locale(language);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps three views in step with enable_app_lock: the switch, whether the change-password row
     * is enabled, and the password title colour, normal when locked and dimmed when not.
     */
    private void updateAppLockState() {
        boolean isLocked = prefs.getBoolean("enable_app_lock", false);
        appLockSwitch.setChecked(isLocked);
        changePasswordRow.setEnabled(isLocked);
        if (isLocked) {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        } else {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
        }
    }

    private void showAutoDeleteDialog() {
        // The stored position is preselected so the dialog opens on the current choice.
        int autoDeleteValue = prefs.getInt("auto_delete_record", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_auto_delete, autoDeleteValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog items and autoDeleteOptions both come from list_auto_delete, so which
                // points at the same label in both.
                autoDeleteSummary.setText(autoDeleteOptions[which]);
                prefs.edit().putInt("auto_delete_record", which).apply();
                // Position 0 counts as turning auto-delete off; any other position builds a
                // message with the chosen label placed between two strings.
                if (which == 0) {
                    ToastHelper.show(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_SHORT);
                } else {
                    ToastHelper.show(getActivity(), getString(R.string.msg_auto_delete) + " " + autoDeleteOptions[which] + " " + getString(R.string.except_fav_file), Toast.LENGTH_SHORT);
                }
                dialog.dismiss();
            }
        });
        // Cancel has no listener, so it only closes the dialog and the stored value stays as it
        // was.
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    private void showLanguageDialog() {
        try {
            String language = prefs.getString("language", null);
            int selectedIndex = 0;
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }
            // Each code becomes its display name for the list, and the code equal to the current
            // language, ignoring case, gives the preselected index; if none matches, the first
            // item stays selected.
            final String[] languageCodes = getResources().getStringArray(R.array.entries_list_language);
            String[] languageNames = new String[languageCodes.length];
            for (int index = 0; index < languageCodes.length; index++) {
                Locale locale = new Locale(languageCodes[index]);
                languageNames[index] = locale.getDisplayLanguage();
                if (language.equalsIgnoreCase(languageCodes[index])) {
                    selectedIndex = index;
                }
            }
            showDialog(new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(languageNames, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the language code is saved, and the toast asks for a restart.
                            prefs.edit().putString("language", languageCodes[which]).apply();
                            ToastHelper.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null));
        } catch (Exception e) {
            // Any failure while building the list prints the stack trace, and no dialog is shown.
            e.printStackTrace();
        }
    }

    private void showRecordFromDialog() {
        int recordFromValue = prefs.getInt("record_from", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // Unlike the other two choice dialogs, this one adds no cancel button.
        builder.setSingleChoiceItems(R.array.list_record_from, recordFromValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses recordFromOptions as loaded by updateRecordFromSummary; the dialog items
                // come from the same list_record_from array, so the index matches.
                recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from, recordFromOptions[which]));
                prefs.edit().putInt("record_from", which).apply();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    private void showAboutDialog() {
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            // Reads this app's own package info with flags 0 to get its versionName for the
            // message.
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            String message = getString(R.string.msg_about) + ": " + packageInfo.versionName;
            // The dialog is stored in the field inherited from the base class before it is shown.
            dialog = DialogUtils.createAlertDialog(getActivity(), getString(R.string.nav_info), message);
            dialog.show();
        } catch (PackageManager.NameNotFoundException exception) {
            // If the package can't be found, the error is printed and logged and the user gets an
            // error toast instead of the dialog.
            exception.printStackTrace();
            DebugLog.error("NameNotFoundException", exception.toString());
            ToastHelper.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Adds the fragment on top of main_layout rather than replacing it and puts the transaction on
     * the back stack, so Back returns here; with animate, the enter, exit and both pop steps all
     * use the slide-right pair.
     */
    public void openScreen(BaseDialogFragment fragment, boolean animate) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit,
                    R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4 is the passcode screen: 16 means the lock was enabled, 17 that it was disabled
        if (requestCode == 4) {
            // Any other result code leaves the views untouched; only the views change here, and no
            // preference is written.
            switch (resultCode) {
                case 16:
                    appLockSwitch.setChecked(true);
                    changePasswordRow.setEnabled(true);
                    passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
                    break;
                case 17:
                    appLockSwitch.setChecked(false);
                    changePasswordRow.setEnabled(false);
                    passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_from:
                showRecordFromDialog();
                break;
            case R.id.excluded_numbers:
                openScreen(ExcludedNumbersFragment.newInstance(), true);
                break;
            case R.id.app_lock:
                PasscodeFragment passcodeFragment;
                // The action follows the current flag: a locked app opens the screen to disable
                // the passcode, and an unlocked one opens it to set a password.
                if (prefs.getBoolean("enable_app_lock", false)) {
                    passcodeFragment = PasscodeFragment.newInstance("action_disable_pass");
                } else {
                    passcodeFragment = PasscodeFragment.newInstance("action_set_password");
                }
                // Request code 4 with this fragment as target is what sends the passcode screen's
                // result back to onActivityResult.
                passcodeFragment.setTargetFragment(this, 4);
                openScreen(passcodeFragment, true);
                break;
            case R.id.change_password:
                // This screen is opened without a target, so its result never reaches
                // onActivityResult.
                openScreen(PasscodeFragment.newInstance("action_set_password"), true);
                break;
            case R.id.show_notification:
                // A tap on the row flips the switch by hand and saves the new value at once; an
                // unchecked switch becomes checked and show_notification is written as true.
                boolean showNotification = !notificationSwitch.isChecked();
                notificationSwitch.setChecked(showNotification);
                prefs.edit().putBoolean("show_notification", showNotification).apply();
                break;
            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.about:
                showAboutDialog();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preferences must be loaded, and bindViews must have run, before the update calls below,
        // because they read the preferences and write into the bound views.
        prefs = CallUtils.getDefaultPrefs(getActivity());
        setupToolbar(view);
        bindViews(view);
        updateRecordFromSummary();
        updateAppLockState();
        updateNotificationSwitch();
        updateLanguageSummary();
        updateAutoDeleteSummary();
    }

    private void setupToolbar(View rootView) {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_setting);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow hands off to goBack from the base class.
                goBack();
            }
        });
    }
}
