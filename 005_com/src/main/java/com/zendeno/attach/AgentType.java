/*
 * Names the two kinds of agent that can be attached. fromName maps a name string to a constant
 * through an EnumLookup built once from all values, and toString shows the description.
 */
package com.zendeno.attach;

import com.welneria.framework.listener.EnumLookup;

public enum AgentType {
    JAVA("Java agent"),
    NATIVE("Native agent");

    private static final EnumLookup<AgentType> LOOKUP = new EnumLookup<>(AgentType.values());
    
    public static AgentType fromName(String name) {
        return LOOKUP.findByName(name);
    }

    private final String description;

    AgentType(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
