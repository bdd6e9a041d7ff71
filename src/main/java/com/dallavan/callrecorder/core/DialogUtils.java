/*
 * Builds, but does not show, a message dialog that uses the app's alert style and dialog window
 * animation.
 */
package com.dallavan.callrecorder.core;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.superfeedbackforyou.media.callrecorder.R;

public class DialogUtils {

    /**
     * Returns null when context is null. The OK button has no listener, so pressing it only
     * dismisses the dialog. The window animation is set only if the dialog already has a window.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String content) {
        AlertDialog dialog = null;
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(title).setMessage(content).setPositiveButton(R.string.dialog_btn_ok, null);
            dialog = builder.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
        }

        return dialog;
    }
}
