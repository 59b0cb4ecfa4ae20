/*
 * Names the two kinds of agent that can be loaded into a target VM. toString gives the readable
 * description, and fromName looks a constant up by name through EnumLookup.
 */
package com.zendeno.attach;

import com.welneria.framework.util.EnumLookup;

public enum AgentType {

    JAVA("Java agent"), NATIVE("Native agent");

    private static EnumLookup<AgentType> lookup = new EnumLookup<AgentType>(values());

    public static AgentType fromName(String name) {
        return lookup.getByName(name);
    }

    private String description;

    private AgentType(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

}
