package com.zendeno.agent.util;

import com.zendeno.agent.NativeAgentMethods;

public class NativeProcessInfo {

    // Binds the native methods of this class through the agent.
    static {
        try {
            // Failures are printed, not rethrown, so class loading succeeds; getPid then fails
            // when called.
            NativeAgentMethods.register(NativeProcessInfo.class, 23);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    public static native int getPid();

}
