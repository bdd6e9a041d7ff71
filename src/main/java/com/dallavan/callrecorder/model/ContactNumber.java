/*
 * Ordering compares the name when there is one and the number otherwise, so entries without a name
 * sort among the named ones by their digits.
 */
package com.dallavan.callrecorder.model;

/**
 * An excluded phone number and its contact name, if any. Sorted by the name shown, ignoring case.
 */
public class ContactNumber implements Comparable<ContactNumber> {
    public String number;
    public String name;

    public ContactNumber(String number, String name) {
        this.number = number;
        this.name = name;
    }

    private String displayName() {
        return name == null ? number : name;
    }

    @Override
    public int compareTo(ContactNumber other) {
        return displayName().compareToIgnoreCase(other.displayName());
    }
}
