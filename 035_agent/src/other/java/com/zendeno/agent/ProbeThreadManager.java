/*
 * Declares the per-thread operations probes use: entering and leaving call sites and interception
 * methods, and filling payload timing for asynchronous work. The value from
 * enterInterceptionMethod is the id later passed to exitInterceptionMethod.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AgentSite;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.RemoteTag;

import javax.annotation.Nullable;

/**
 * Per-thread recording operations, implemented by ZendeNoThreadManager.
 */
public interface ProbeThreadManager {

    int enterCallSite(String signature, String md5, boolean isClass);

    void exitCallSite();

    long enterInterceptionMethod(String name, int type, boolean includeAgentTime);

    long enterInterceptionMethod(RemoteTag remoteTag, int type, boolean includeAgentTime);

    long enterInterceptionMethod(int classId, String name, int type, boolean includeAgentTime);

    void fillAsync(BasePayloadInfo payloadInfo, int type);

    void fillAsync(AgentSite agentSite, BasePayloadInfo payloadInfo, int id);

    /**
     * May return null when no site could be determined, so callers must check the result before
     * use.
     */
    @Nullable
    AgentSite createAsyncSite(boolean fillMethodId, boolean fillTiming, int id);

    boolean exitInterceptionMethod(long interceptionId, Object responseObject);

}
