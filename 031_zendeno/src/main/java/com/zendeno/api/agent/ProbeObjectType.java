package com.zendeno.api.agent;

/**
 * Closed set. The private constructor allows only these three instances, so == comparison is
 * sufficient; toString yields the description.
 */
public class ProbeObjectType {

    public final static ProbeObjectType CONTROL_OBJECT_FROM_ID = new ProbeObjectType("control object from id");
    public final static ProbeObjectType CONTROL_OBJECT_FROM_DESCRIPTION = new ProbeObjectType("control object from description");
    public final static ProbeObjectType HOTSPOT = new ProbeObjectType("hotspot");

    private String description;

    private ProbeObjectType(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
