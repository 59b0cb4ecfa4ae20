/*
 * Enumerates three object scopes, each with a display label (also returned by toString), a short
 * lookup key and an integer code; fromKey maps a key back to its constant.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.command.Labeled;

public enum ObjectScope implements Labeled {
    LIVE("Live objects", "live", 1),
    GCED("Garbage collected objects", "gc", 2),
    ALL("Live and garbage collected objects", "all", 3);

    private String label;
    private String key;
    private int code;

    /**
     * A null key falls back to LIVE, but an unmatched key returns null, and equals makes the match
     * case-sensitive, so callers must check the result.
     */
    public static ObjectScope fromKey(String key) {
        if (key == null) {
            return LIVE;
        }

        for (ObjectScope value : values()) {
            if (value.getKey().equals(key)) {
                return value;
            }
        }

        return null;
    }

    private ObjectScope(String label, String key, int code) {
        this.label = label;
        this.key = key;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return label;
    }
}
