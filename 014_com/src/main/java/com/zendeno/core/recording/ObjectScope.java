/*
 * Selects which objects a view covers: live objects, garbage collected objects, or both. Each
 * choice has a label for display, a key for storage and a numeric code.
 */
package com.zendeno.core.recording;

import com.welneria.framework.selection.Keyed;

public enum ObjectScope implements Keyed {
    LIVE("Live objects", "live", 1),
    GCED("Garbage collected objects", "gc", 2),
    ALL("Live and garbage collected objects", "all", 3);

    private String label;
    private String key;
    private int code;

    /**
     * Null maps to LIVE as the default, while an unknown key returns null. For example,
     * fromKey("gc") gives GCED.
     */
    public static ObjectScope fromKey(String key) {
        if (key == null) return LIVE;
        for (ObjectScope value : values())
            if (value.getKey().equals(key)) return value;
        return null;
    }

    /**
     * Matches the full label exactly and case-sensitively, unlike HotSpotMode.fromLabel.
     */
    public static ObjectScope fromLabel(String label) {
        if (label == null) return LIVE;
        for (ObjectScope value : values())
            if (value.getLabel().equals(label)) return value;
        return null;
    }

    ObjectScope(String label, String key, int code) {
        this.label = label;
        this.key = key;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
