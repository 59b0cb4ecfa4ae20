/*
 * Chooses how request URLs are shown, with the query removed or through a script, with each label
 * being the stored settings value.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.EnumNames;

public enum UrlMode {
    WITHOUT_QUERY("withoutQuery"),
    SCRIPT("script");

    private final String label;

    UrlMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return EnumNames.getDisplayName(this);
    }

    /**
     * Case-sensitive linear match on the label; a null or unknown label yields defaultValue.
     */
    public static UrlMode fromLabel(String label, UrlMode defaultValue) {
        for (UrlMode mode : values()) {
            if (mode.label.equals(label)) {
                return mode;
            }
        }
        return defaultValue;
    }
}
