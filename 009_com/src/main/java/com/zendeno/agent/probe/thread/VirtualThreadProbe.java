/*
 * Thread probe for the newThread method that can wrap a virtual thread's Runnable so its start is
 * tracked. tracking sets the agent's virtual-thread tracking mode before the base class takes
 * over. wrapVirtualThread returns a VirtualThreadTracking only when local tracking is on and
 * native lookups yield non-zero ids. setVirtualThreadStart passes a method id to native code once
 * a thread manager pointer exists.
 */
package com.zendeno.agent.probe.thread;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.VirtualThreadTracking;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.InternalProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.definition.MethodDefinition;
import com.zendeno.agent.probe.definition.ProbeDefinition;
import com.zendeno.agent.probe.definition.ValueType;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * The first parameter of newThread is captured as an object value.
 */
@ProbeDefinition(methods = @MethodDefinition(name = "newThread", flags=0x1800L, parameterIndex = 0, parameterType = ValueType.OBJECT))
public class VirtualThreadProbe extends ThreadProbeBase {

    public VirtualThreadProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // No extra interception methods; an empty array, not null.
        return new InterceptionDefinition[0];
    }

    @Override
    public InternalProbe tracking(boolean zipped, boolean[] relativeEndTimes, int methodCount) {
        // The agent-wide setting is applied before the base class handles tracking.
        Agent.setVirtualThreadTracking(zipped);
        return super.tracking(zipped, relativeEndTimes, methodCount);
    }

    /**
     * Both the call-site id and the method id must be non-zero to wrap; in every other case the
     * original Runnable is returned unchanged.
     */
    public Object wrapVirtualThread(Runnable r) {
        if (isLocalTracking()) {
            int csId = ProbeHandler.Native.getCallSiteId(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, true, false, false, false, true);
            if (csId != 0) {
                long mid = ProbeHandler.getLocalCallSiteMethodId(csId, CallSite.getLocalString(csId, 0, 1), 3);
                if (mid != 0) {
                    return new VirtualThreadTracking(r, this, mid);
                }
            }
        }

        return r;
    }

    public void setVirtualThreadStart(long methodInternalId) {
        ZendeNoThreadManager zendeNoThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        // Skips the native call while the thread manager pointer is still 0.
        if (zendeNoThreadManager.threadManagerPointer != 0) {
            ProbeHandler.Native.setVirtualThreadStartMethod0(methodInternalId, zendeNoThreadManager.threadManagerPointer);
        }
    }
}
