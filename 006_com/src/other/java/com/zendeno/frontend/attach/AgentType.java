/*
 * Agent kinds, Java or native, each shown through its label by toString. fromName resolves a name
 * through an EnumLookup built from all constants in the static initializer.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.platform.EnumLookup;

public enum AgentType {
    JAVA("Java agent"),
    NATIVE("Native agent");

    private static EnumLookup lookup;
    private String label;

    static {
        lookup = new EnumLookup(values());
    }

    public static AgentType fromName(String name) {
        return (AgentType) lookup.fromName(name);
    }

    private AgentType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
