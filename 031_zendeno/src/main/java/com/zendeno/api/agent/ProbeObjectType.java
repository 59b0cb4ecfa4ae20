package com.zendeno.api.agent;

/**
 * Closed set of three constants, so == comparison is sufficient; toString yields the description.
 */
public enum ProbeObjectType {

    CONTROL_OBJECT_FROM_ID("control object from id"),
    CONTROL_OBJECT_FROM_DESCRIPTION("control object from description"),
    HOTSPOT("hotspot");

    private String description;

    private ProbeObjectType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
