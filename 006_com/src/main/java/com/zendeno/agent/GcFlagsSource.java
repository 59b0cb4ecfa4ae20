package com.zendeno.agent;

import java.util.Collections;
import java.util.List;

/** This class provides a source for JVM VM command line flags related to the garbage collector.
 *
 */
public class GcFlagsSource {
    /**
     * Chosen once in the static initializer and never null afterwards.
     */
    private static GcFlagsSource instance;

    protected GcFlagsSource() {
    }

    static {
        try {
            // on Java 1.5 the base implementation without flags is used
            if (System.getProperty("java.version").startsWith("1.5")) {
                instance = new GcFlagsSource();
            } else {
                // Loaded reflectively so that a missing class or an unavailable API falls back to
                // the base implementation in the catch block.
                instance = (GcFlagsSource)Class.forName("com.zendeno.agent.m").newInstance();
            }
        } catch (Throwable t) {
            instance = new GcFlagsSource();
        }
    }

    public static GcFlagsSource getInstance() {
        return instance;
    }

    public List getGcFlags() {
        return Collections.emptyList();
    }
}
