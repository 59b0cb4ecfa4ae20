/*
 * Reads the JVM arguments from the agent properties of jdk.internal.vm.VMSupport and keeps only
 * the tokens that start with the ParNew or ConcMarkSweep flags. GcFlagsSource instantiates this
 * class by name on every Java version except 1.5.
 */
package com.zendeno.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import jdk.internal.vm.VMSupport;

public class m extends GcFlagsSource {
    public m() {
    }

    public List getGcFlags() {
        List result = new ArrayList();
        try {
            String vmFlags = VMSupport.getAgentProperties().getProperty("sun.jvm.args");
            if (vmFlags != null && vmFlags.trim().length() > 0) {
                StringTokenizer stringTokenizer = new StringTokenizer(vmFlags, " ");
                while (stringTokenizer.hasMoreTokens()) {
                    String token = stringTokenizer.nextToken();
                    if (token.startsWith("-XX:+UseParNewGC") || token.startsWith("-XX:+UseConcMarkSweepGC")) {
                        result.add(token);
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        // Any failure, such as the internal class being unavailable, returns whatever was
        // collected so far instead of throwing.
        return result;
    }
}
