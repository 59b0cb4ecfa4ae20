/*
 * Defines the telemetry values a comparison can use: current, maximum or the value at a bookmark.
 * Each constant pairs a localized display name with a fixed lowercase key. getLabel returns the
 * key, which is what fromKey matches and what ValueTypePage advertises on the command line, while
 * toString gives the localized text.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.listener.Labeled;
import com.zendeno.frontend.snapshots.SnapshotMessages;

/**
 * This enum represents the different kinds of telemetry values that can be compared.
 */
public enum TelemetryValueType implements Labeled {
    /*
     * Enum instances
     */
    CURRENT         (SnapshotMessages.getString("telemetry.value.type.current"), "current"),
    MAXIMUM         (SnapshotMessages.getString("telemetry.value.type.maximum"), "maximum"),
    BOOKMARK        (SnapshotMessages.getString("telemetry.value.type.bookmark"), "bookmark");
    
    /*
     * static access methods
     */
    public static TelemetryValueType fromKey(String key) {
        // An absent key falls back to CURRENT. A non-null key that matches no constant returns
        // null, which ValueTypePage treats as a failed load.
        if (key == null) {
            return CURRENT;
        }
        
        for (TelemetryValueType memoryType : values()) {
            // Matching is exact and case-sensitive on the key, so "bookmark" yields BOOKMARK but
            // "Bookmark" yields null.
            if (memoryType.getLabel().equals(key)) {
                return memoryType;
            }
        }
        return null;
    }
    
    /*
     * fields
     */
    private final String label;
    private final String key;
    
    private TelemetryValueType(String label, String key) {
        this.label = label;
        this.key = key;
    }
    
    public String getDisplayName() {
        return label;
    }
    
    @Override
    public String getLabel() {
        return key;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
