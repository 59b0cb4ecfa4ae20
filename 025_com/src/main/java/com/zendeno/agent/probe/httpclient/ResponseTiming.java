/*
 * Chooses when a tracked HTTP response is treated as complete, either on the first response or
 * once its body is consumed. Each constant carries the label used as the stored attribute value.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.EnumNames;

public enum ResponseTiming {
    INITIAL_RESPONSE("initialResponse"),
    BODY_CONSUMED("bodyConsumed");

    private final String label;

    ResponseTiming(String label) {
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
     * A null timing gives false.
     */
    public static boolean isBodyConsumed(ResponseTiming timing) {
        return BODY_CONSUMED == timing;
    }

    /**
     * Exact, case-sensitive match against each label in turn; a null or unknown label returns
     * defaultValue.
     */
    public static ResponseTiming fromLabel(String label, ResponseTiming defaultValue) {
        for (ResponseTiming timing : values()) {
            if (timing.label.equals(label)) {
                return timing;
            }
        }
        return defaultValue;
    }
}
