/*
 * Per-thread hooks a probe uses to enter and leave call sites, to fill payload timing data, and to
 * bracket interception methods with request ids.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MethodRef;

public interface ProbeThreadManager {
    ProbeHandler.CallSite enterCallSite(String className, String methodName);

    void exitCallSite();

    void fillTiming(BasePayloadInfo info);

    void fillTimingAndId(BasePayloadInfo info);

    long enterInterceptionMethod(String methodName);

    long enterInterceptionMethod(MethodRef method);

    boolean exitInterceptionMethod(long requestId, Object result);
}
