package com.dallavan.callrecorder.model;

/**
 * One recorded call file and its metadata. `selected` is public list-selection state and starts
 * false.
 */
public class Record {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;
    /**
     * Same value as TYPE_INCOMING.
     */
    public static final int TYPE_DEFAULT = 1;

    private String name;
    private int duration;
    private long timestamp;
    private boolean favorite;
    private String path;
    private int sourceType;
    private String extension;
    private String contactName;
    private long fileSize;
    private String format;
    private int sortIndex;
    public boolean selected;

    public Record() {
        // -1 marks a record that has not been given a sort position yet.
        sortIndex = -1;
        selected = false;
    }

    /**
     * Note the order: path comes before name. sourceType is not set here, so it stays 0
     * (TYPE_NONE) until setSourceType is called.
     */
    public Record(String path, String name, int duration, long timestamp, String contact, boolean favorite, String extension, long fileSize, String format) {
        sortIndex = -1;
        selected = false;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.timestamp = timestamp;
        this.contactName = contact;
        this.favorite = favorite;
        this.extension = extension;
        this.fileSize = fileSize;
        this.format = format;
    }

    public String getName() {
        return this.name;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPath() {
        return this.path;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getContactName() {
        return this.contactName;
    }

    public String getExtension() {
        return this.extension;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public int getSourceType() {
        return this.sourceType;
    }

    public String getFormat() {
        return this.format;
    }

    public int getSortIndex() {
        return this.sortIndex;
    }
}
