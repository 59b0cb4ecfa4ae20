/*
 * Chooses one AgentTiming implementation by Java major version at class initialization and serves
 * it to all callers. Version 8 and any failure use the base class; 24 and later use h; 21 to 23
 * use g; 11 to 20 use f; every other version, such as 9 or 10, uses i. The subclasses are loaded
 * by name, so a class that cannot be loaded or created also falls back to the base class.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.JavaVersion;

public class ThreadSupportProvider {

    private static final AgentTiming support;

    static {
        AgentTiming sup;
        try {
            int javaVersion = JavaVersion.javaMajorVersion;
            if (javaVersion == 8) {
                sup = new AgentTiming();
            } else if (javaVersion >= 24) {
                sup = (AgentTiming) Class.forName("com.zendeno.agent.h").newInstance();
            }
            else if (javaVersion >= 21) {
                sup = (AgentTiming) Class.forName("com.zendeno.agent.g").newInstance();
            }
            else if (javaVersion >= 11) {
                sup = (AgentTiming) Class.forName("com.zendeno.agent.f").newInstance();
            }
            else {
                sup = (AgentTiming) Class.forName("com.zendeno.agent.i").newInstance();
            }
        }
        catch (Throwable e) {
            sup = new AgentTiming();
        }
        support = sup;
    }

    public static AgentTiming getSupport() {
        return support;
    }
}
