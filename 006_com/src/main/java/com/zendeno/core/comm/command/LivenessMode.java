/*
 * Three object-liveness choices, each with a display label, a short key, and a wire id written by
 * AbstractRequest2.
 */
package com.zendeno.core.comm.command;

public enum LivenessMode implements Labeled {
    LIVE("Live objects", "live", 1),
    GCED("Garbage collected objects", "gc", 2),
    ALL("Live and garbage collected objects", "all", 3);

    private String label;
    private String key;
    private int id;

    /**
     * Matches the argument against each constant's key, exact and case-sensitive: "gc" yields
     * GCED; null yields LIVE and an unmatched string null.
     */
    public static LivenessMode fromLabel(String label) {
        if (label == null) {
            return LIVE;
        } else {
            for (LivenessMode livenessMode : LivenessMode.values()) {
                if (livenessMode.getKey().equals(label)) {
                    return livenessMode;
                }
            }
            return null;
        }
    }

    /**
     * Matches the argument against each constant's label: "Live objects" yields LIVE; null yields
     * LIVE and an unmatched string null.
     */
    public static LivenessMode fromKey(String key) {
        if (key == null) {
            return LIVE;
        } else {
            for (LivenessMode livenessMode : LivenessMode.values()) {
                if (livenessMode.getLabel().equals(key)) {
                    return livenessMode;
                }
            }
            return null;
        }
    }

    LivenessMode(String name, String key, int id) {
        this.label = name;
        this.key = key;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
