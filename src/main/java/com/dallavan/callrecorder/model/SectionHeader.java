/*
 * The constructor leaves sectionedPosition at 0, so the code that inserts headers must set it
 * before the list uses it.
 */
package com.dallavan.callrecorder.model;

/**
 * A day header shown above the record at firstPosition. sectionedPosition is its place in the
 * list once the headers are counted in.
 */
public class SectionHeader {
    public int firstPosition;
    public int sectionedPosition;
    public CharSequence title;

    public SectionHeader(int firstPosition, CharSequence title) {
        this.firstPosition = firstPosition;
        this.title = title;
    }
}
