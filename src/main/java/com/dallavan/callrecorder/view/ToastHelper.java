/*
 * Two thin wrappers over Toast.makeText, one taking text and one a string resource id; the
 * duration is passed straight through.
 */
package com.dallavan.callrecorder.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages.
 */
public class ToastHelper {

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void show(Context context, int messageRes, int duration) {
        Toast.makeText(context, messageRes, duration).show();
    }
}
