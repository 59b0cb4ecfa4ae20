/*
 * Chooses how calls into unprofiled classes count in hot-spot results: kept separate, or folded
 * into the calling class. Each constant holds a localized label, a short mode string and a
 * description; fromKey maps a mode string back to a constant and fromLabel does the same for a
 * displayed label. HotSpotRequest sends only whether ADD_TO_CALLING_CLASS is chosen.
 */
package com.zendeno.core.calltree.request;

import com.welneria.framework.listener.Describable;

public enum UnprofiledHandling
        implements Describable {
    SEPARATE(com.zendeno.core.CoreMessages.getString("unprofiled.classes.handling.separate"), "separately", com.zendeno.core.CoreMessages.text("unprofiled.classes.handling.separate", "The displayed hot spots are calculated from all method calls in the call tree. Unprofiled classes are measured if they are called directly from profiled classes, so they can contribute hot spots of their own. This is the default mode.")),

    ADD_TO_CALLING_CLASS(com.zendeno.core.CoreMessages.getString("unprofiled.classes.handling.add.to.calling.class"), "addtocalling", com.zendeno.core.CoreMessages.text("unprofiled.classes.handling.add.to.calling.class", "Calls to unprofiled classes are always added to the calling class. In this mode, an unprofiled class cannot contribute a hot spot, except if it is a thread entry method (run and main methods)."));


    /**
     * Holds the localized label, which getLabel and toString both return.
     */
    private String key;

    /**
     * Short mode string, separately or addtocalling, that fromKey matches against.
     */
    private String mode;

    private String description;

    /**
     * Null maps to the default SEPARATE; a string matching neither mode, such as Separately with a
     * capital S, returns null because equals is case-sensitive.
     */
    public static UnprofiledHandling fromKey(String key) {
        if (key == null) {
            return SEPARATE;
        }
        for (UnprofiledHandling handling : values()) {
            if (handling.getMode().equals(key)) {
                return handling;
            }
        }
        return null;
    }

    /**
     * Compares case-insensitively against the trimmed label; only the label is trimmed, so text
     * with surrounding spaces matches nothing and null is returned, while null text gives
     * SEPARATE.
     */
    public static UnprofiledHandling fromLabel(String text) {
        if (text == null) {
            return SEPARATE;
        }
        for (UnprofiledHandling mode : values()) {
            if (mode.getLabel().trim().equalsIgnoreCase(text)) {
                return mode;
            }
        }
        return null;
    }

    UnprofiledHandling(String key, String mode, String description) {
        this.key = key;
        this.mode = mode;
        this.description = description;
    }

    @Override
    public String describe() {
        return this.description;
    }

    public String getLabel() {
        return this.key;
    }

    public String getMode() {
        return this.mode;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
