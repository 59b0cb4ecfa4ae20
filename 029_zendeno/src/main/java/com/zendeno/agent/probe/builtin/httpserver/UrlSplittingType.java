package com.zendeno.agent.probe.builtin.httpserver;

import com.zendeno.agent.EnumNames;

/**
 * How the HTTP server probe splits the call tree by URL; labels are the persisted form.
 */
public enum UrlSplittingType {
    PATH("path"),
    SCRIPT_SERVLET("scriptServlet"),
    SCRIPT_GENERIC("scriptGeneric");

    private final String label;

    UrlSplittingType(String label) {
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
     * Unknown or empty labels yield defaultValue, so missing attributes keep the current setting.
     */
    public static UrlSplittingType fromLabel(String label, UrlSplittingType defaultValue) {
        for (UrlSplittingType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return defaultValue;
    }
}
