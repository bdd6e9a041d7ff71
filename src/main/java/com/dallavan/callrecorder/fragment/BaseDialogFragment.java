package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.core.CallUtils;
import com.superfeedbackforyou.media.callrecorder.R;

/**
 * Base fragment that can show an alert dialog
 */
public abstract class BaseDialogFragment extends Fragment {
    /**
     * Only the most recently shown dialog is kept, so onPause can dismiss only that one.
     */
    protected AlertDialog dialog = null;

    /**
     * Allow subclasses to initiate a go back action
     */
    public void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Show the input dialog
     *
     * @param dialogBuilder: dialog builder to build and show a dialog
     */
    public void showDialog(AlertDialog.Builder dialogBuilder) {
        dialog = dialogBuilder.create();
        // The animation is set on the window attributes before show().
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Dismisses the shown dialog when the app lock is enabled
     */
    @Override
    public void onPause() {
        SharedPreferences prefs = CallUtils.getDefaultPrefs(getActivity());
        // With app lock on, a showing dialog is closed when the fragment pauses.
        if (prefs.getBoolean("enable_app_lock", false) && dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onPause();
    }
}
