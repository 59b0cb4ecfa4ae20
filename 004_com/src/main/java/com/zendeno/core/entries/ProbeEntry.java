package com.zendeno.core.entries;

/**
 * One value of a probe configuration that an entry editor edits: a script text, or the name of
 * a definition it refers to.
 */
public class ProbeEntry {

    private String value;

    public ProbeEntry(String value) {
        this.value = value == null ? "" : value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    @Override
    public String toString() {
        return value;
    }
}
