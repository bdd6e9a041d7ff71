/*
 * Plain mutable holder for one recorded call: the contact name and number, the call direction, the
 * call time, a note, a favourite flag, the recording's file path and duration, the creation day, a
 * colour and a selection flag. The type constants give the direction values the type field holds.
 */
package com.dallavan.callrecorder.model;

public class Record {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;
    /**
     * Has the same value as TYPE_INCOMING, so a record given the default type reads as incoming.
     */
    public static final int TYPE_DEFAULT = 1;

    private String peopleName;
    private int type;
    private long callAt;
    private boolean favorite;
    private String phoneNumber;
    private int id;
    private String filePath;
    private String note;
    private long fileDuration;
    private String createDay;
    private int color;
    /**
     * The only public field, changed directly rather than through a setter; both constructors
     * start it as false.
     */
    public boolean selected;

    /**
     * Every field not set here keeps its Java default: null strings, zero numbers and favourite
     * false.
     */
    public Record() {
        // -1 marks a record that has not been given its contact's colour yet.
        color = -1;
        selected = false;
    }

    /**
     * Note the order: phoneNumber comes before peopleName. The id is not set here, so it stays 0
     * until setId is called.
     */
    public Record(String phoneNumber, String peopleName, int type, long callAt, String note, boolean favorite, String filePath, long fileDuration, String createDay) {
        // Uses the same colour and selection defaults as the no-argument constructor.
        color = -1;
        selected = false;
        this.peopleName = peopleName;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.favorite = favorite;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.createDay = createDay;
    }

    public String getPeopleName() {
        return this.peopleName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public long getCallAt() {
        return this.callAt;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Any value other than -1 replaces the unassigned marker that both constructors set.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getType() {
        return this.type;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setCreateDay(String createDay) {
        this.createDay = createDay;
    }

    public String getNote() {
        return this.note;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public long getFileDuration() {
        return this.fileDuration;
    }

    public int getId() {
        return this.id;
    }

    public String getCreateDay() {
        return this.createDay;
    }

    public int getColor() {
        return this.color;
    }
}
