/*
 * Gives subclasses a lookup of a child view by id that returns null when no layout view exists
 * yet.
 */
package com.dallavan.callrecorder.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseViewFragment extends Fragment {
    public View findView(int id) {
        if (getView() != null)
            return getView().findViewById(id);
        return null;
    }
}
