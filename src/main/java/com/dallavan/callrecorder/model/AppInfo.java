/*
 * A plain holder with public fields and no logic; the code that reads the list fills it field by
 * field.
 */
package com.dallavan.callrecorder.model;

/**
 * One promoted app of the "more apps" list; json keeps the line it was read from.
 */
public class AppInfo {
    public int prio;
    public String title;
    public String id;
    public String iconUrl;
    public String json;
}
