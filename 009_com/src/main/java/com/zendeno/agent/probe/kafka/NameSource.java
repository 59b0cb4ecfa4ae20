/*
 * Names the two sources for Kafka event names, each with a stored label used in settings;
 * fromLabel maps a label back to its constant.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.DisplayNames;

/**
 * Describes possible sources for the names of Kafka events.
 */
public enum NameSource {
    HOTSPOT("hotspot"), SCRIPT("script");
    
    private final String label;

    /**
     * A null or unknown label matches no constant, so the given fallback is returned.
     */
    public static NameSource fromLabel(String searchLabel, NameSource fallback) {
        for (NameSource nameSource : values()) {
            if (nameSource.label.equals(searchLabel)) return nameSource;
        }
        return fallback;
    }

    NameSource(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    @Override
    public String toString() {
        return DisplayNames.forEnum(this);
    }
}
