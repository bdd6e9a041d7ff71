/*
 * Other classes, such as CallDatabaseHelper.getInstance, call these methods, but any message
 * string they pass is still built by the caller and then ignored.
 */
package com.dallavan.callrecorder.core;

/**
 * Logging hooks; logging is disabled, so every method does nothing.
 */
public final class DebugLog {
    private static final String TAG = "example.app";
    private static final boolean ENABLED = false;

    public static void error(String message) {
    }

    public static void error(String tag, String message) {
    }

    public static void debug(String message) {
    }

    public static void debug(String tag, String message) {
    }
}
