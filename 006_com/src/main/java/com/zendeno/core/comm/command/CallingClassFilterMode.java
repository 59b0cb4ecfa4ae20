/*
 * Two calling-class filter choices, each with a display label and a short key, with lookups from
 * either string.
 */
package com.zendeno.core.comm.command;

public enum CallingClassFilterMode {
    FILTERED_CLASSES_SEPARATELY("Show separately ", "separately"),
    ADD_FILTERED_CLASSES_TO_CALLING_CLASS("Add to calling class ", "addtocalling");

    private String label;
    private String key;

    /**
     * A null key yields FILTERED_CLASSES_SEPARATELY; otherwise the match is exact and
     * case-sensitive, and an unknown key returns null.
     */
    public static CallingClassFilterMode fromKey(String key) {
        if (key == null) {
            return FILTERED_CLASSES_SEPARATELY;
        } else {
            for (CallingClassFilterMode mode : CallingClassFilterMode.values()) {
                if (mode.getKey().equals(key)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * Trims the constant's label, which ends in a space, but not the argument, and ignores case:
     * "add to calling class" matches, "Add to calling class " does not. Null yields the default
     * mode.
     */
    public static CallingClassFilterMode fromLabel(String label) {
        if (label == null) {
            return FILTERED_CLASSES_SEPARATELY;
        } else {
            for (CallingClassFilterMode mode : CallingClassFilterMode.values()) {
                if (mode.getLabel().trim().equalsIgnoreCase(label)) {
                    return mode;
                }
            }
            return null;
        }
    }

    CallingClassFilterMode(String name, String key) {
        this.label = name;
        this.key = key;
    }

    public String getLabel() {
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
