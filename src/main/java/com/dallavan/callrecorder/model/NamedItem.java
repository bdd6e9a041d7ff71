/*
 * Holds a path with a display name, using the path itself when no name is given, plus an optional
 * subtitle, a group value computed from the path by CallUtils.hashBucket with 15, and a selection
 * flag. Items sort by display name, ignoring case.
 */
package com.dallavan.callrecorder.model;

import com.dallavan.callrecorder.core.CallUtils;

public class NamedItem implements Comparable {
    public String displayName;
    public int group;
    public String path;
    public boolean selected = false;
    public String subtitle;

    public NamedItem(String path, String displayName) {
        this.path = path;
        if (displayName == null) {
            this.displayName = path;
        } else {
            this.displayName = displayName;
        }
        this.group = CallUtils.hashBucket(this.path, 15);
    }

    public NamedItem(String path, String displayName, String subtitle) {
        this.path = path;
        if (displayName == null) {
            this.displayName = path;
        } else {
            this.displayName = displayName;
        }
        this.subtitle = subtitle;
        this.group = CallUtils.hashBucket(this.path, 15);
    }

    public int compareDisplayName(NamedItem other) {
        // displayName is null only when both the path and the name passed in were null, and then
        // this throws NullPointerException; lowercasing uses the default locale.
        return this.displayName.toLowerCase().compareTo(other.displayName.toLowerCase());
    }

    @Override
    public int compareTo(Object other) {
        // The cast is not checked, so comparing with anything other than a NamedItem throws
        // ClassCastException.
        return compareDisplayName((NamedItem) other);
    }
}
