/*
 * Provides the entry, exit and exception hooks for probed methods, looking up each hook in
 * ProbeRegistry by its integer probe id. Every hook returns at once while probeRecording is false,
 * which is the default, and skips ids with no registered probe. Any exception thrown by a probe is
 * handed to ProbeHandler.handleThrowable instead of reaching the probed method.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.hook.ProbeHook;

public class ProbeCallee {

    static private boolean probeRecording = false;

    public static void setProbeRecording(boolean probeRecording) {
        ProbeCallee.probeRecording = probeRecording;
    }

    /**
     * Entry hook of probed methods; dispatches to the probe registered for the probe id.
     */
    public static void __ejt_i_enter(int probeId, Class c, String methodName, String methodSignature, String signature, Object _this, Object[] objects) {
        if (!probeRecording) {
            return;
        }
        // Unknown probe ids yield null here and are ignored.
        ProbeHook callee = ProbeRegistry.getProbe(probeId);
        if (callee != null) {
            try {
                callee.onEnter(_this, c, methodName, methodSignature, signature, objects);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
    }

    public static void __ejt_i_exit(Object returnValue, int probeId, Class c, String methodName, String methodSignature,
                                    String interceptionMethodDescription) {
        if (!probeRecording) {
            return;
        }
        ProbeHook callee = ProbeRegistry.getProbe(probeId);
        if (callee != null) {
            try {
                callee.onExit(c, methodName, methodSignature, interceptionMethodDescription, returnValue);
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
    }

    /**
     * The probed method's own throwable is forwarded; a failure inside the probe is reported under
     * a separate variable.
     */
    public static void __ejt_i_exception(Throwable t, int probeId, Class c, String methodName, String methodSignature,
                                         String interceptionMethodDescription) {
        if (!probeRecording) {
            return;
        }
        ProbeHook callee = ProbeRegistry.getProbe(probeId);
        if (callee != null) {
            try {
                callee.onException(c, methodName, methodSignature, interceptionMethodDescription, t);
            } catch (Throwable t2) {
                ProbeHandler.handleThrowable(t2);
            }
        }
    }
}
