/*
 * Chooses how calls into unprofiled classes are attributed when hot spots are computed: counted on
 * their own, or added to the calling profiled class. Each constant has a display label with a
 * trailing space, a key for storage and a long description. fromKey and fromLabel map stored or
 * displayed text back to a constant, and both treat null as SEPARATE.
 */
package com.zendeno.core.recording;

import com.welneria.framework.util.Labeled;

public enum HotSpotMode implements Labeled {
    SEPARATE("Show separately ", "separately", "The displayed hot spots are calculated from all method calls in the call tree. Unprofiled classes are measured if they are called directly from profiled classes, so they can contribute hot spots of their own. This is the default mode."),
    ADD_TO_CALLING_CLASS("Add to calling profiled class ", "addtocalling", "Calls to unprofiled classes are always added to the calling class. In this mode, an unprofiled class cannot contribute a hot spot, except if it is a thread entry method (run and main methods).");

    private String label;
    private String key;
    private String description;

    /**
     * A null key defaults to SEPARATE, but an unrecognised key returns null. For example,
     * fromKey("separately") gives SEPARATE and fromKey("other") gives null.
     */
    public static HotSpotMode fromKey(String key) {
        if (key == null) return SEPARATE;
        for (HotSpotMode value : values())
            if (value.getKey().equals(key)) return value;
        return null;
    }

    /**
     * Compares the trimmed label while ignoring case, so "show separately" matches SEPARATE. The
     * argument itself is not trimmed.
     */
    public static HotSpotMode fromLabel(String label) {
        if (label == null) return SEPARATE;
        for (HotSpotMode value : values())
            if (value.getLabel2().trim().equalsIgnoreCase(label)) return value;
        return null;
    }

    HotSpotMode(String label, String key, String description) {
        this.label = label;
        this.key = key;
        this.description = description;
    }

    @Override
    public String getLabel() {
        return description;
    }

    public String getLabel2() {
        return label;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return label;
    }
}
