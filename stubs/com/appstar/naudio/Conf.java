/*
 * Stand-in for a device vendor's native call-audio hook (com.appstar.naudio). The real library
 * ships a native part that tunes the phone's audio path for a recorder; it is not to be had here,
 * so this plain stand-in keeps its one called member and does nothing with the recorder.
 */
package com.appstar.naudio;

import android.media.AudioRecord;

public class Conf {
    private static final Conf INSTANCE = new Conf();

    public static Conf getInstance() {
        return INSTANCE;
    }

    public void setArecord(AudioRecord audioRecord, int audioSessionId, int mode) {
    }
}
