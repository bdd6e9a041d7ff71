/*
 * Plain public fields only; no checks are made on what is stored.
 */
package com.lorrono.aesadsnetwork.a;

/**
 * One app read from the ad network's list: its priority, title, package id and icon address
 */
public class AppItem {

    public int priority;

    public String title;

    public String id;

    public String iconUrl;
}
