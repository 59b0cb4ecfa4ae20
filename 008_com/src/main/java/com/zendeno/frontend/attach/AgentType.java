/*
 * Enumerates the two agent kinds, each holding a display label that toString returns, with a
 * static lookup built from values() that fromName uses to resolve a constant from a string.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.listener.EnumLookup;

/**
 * Agent types with their display labels.
 */
public enum AgentType {

    JAVA("Java agent"),
    NATIVE("Native agent");

    private static EnumLookup<AgentType> lookup = new EnumLookup<AgentType>(values());

    public static AgentType fromName(String label) {
        return lookup.findByName(label);
    }

    private String label;

    private AgentType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
