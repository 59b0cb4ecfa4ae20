/*
 * Hooks thread-related events for the agent. Sleep entry and exit update LockManager, and thread
 * renames are forwarded to Agent through a macOS filter. Thread start records the starting call
 * site, and the override hooks set and reset the agent's override thread status. The Probes
 * annotation declares setName, sleep and start probe entries, and getInterceptionMethods adds two
 * interception points labelled nativeSleep on other classes.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TrackingResult;
import com.zendeno.agent.probe.codegen.ProbeInfo2;
import com.zendeno.agent.probe.codegen.Probes;
import com.zendeno.agent.probe.codegen.TypeDescriptor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.InterceptionMethod;

@Probes({
        @ProbeInfo2(
                name = "setName",
                flags = 0x1800,
                argTypes = TypeDescriptor.OBJECT,
                returnType = TypeDescriptor.VOID
        ),
        @ProbeInfo2(
                name = "sleep",
                returnType = TypeDescriptor.VOID
        ),
        @ProbeInfo2(
                name = "start",
                flags = 0x1800
        )
})
public class ThreadProbe extends AbstractProbe {
    // Read once when the probe is constructed; setFilteredThreadName depends on it.
    private final boolean isMacOS = AgentEnvironment.isMacOS();

    public ThreadProbe() {
        super(true);
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "sleep", "()Z", 16640)
                        .withName("nativeSleep"),
                new InterceptionDefinition("sun/nio/fs/LinuxWatchService$Poller", "run", "()V", 16640)
                        .withName("nativeSleep")
        };
    }

    public void beforeSleep(Class clazz, Object object) {
        LockManager.handleSleep(true);
    }

    public void afterSleep(Class clazz) {
        LockManager.handleSleep(false);
    }

    // Clears the sleep state on an exception as well, through the same call used on a normal
    // return.
    public void onSleepError(Throwable throwable, Class clazz) {
        afterSleep(clazz);
    }

    public void enterThreadOverride(Class clazz, Object object) {
        Agent.setOverrideThreadStatus(2);
    }

    @Override
    public TrackingResult tracking(boolean active, boolean[] state, int groupIndex) {
        Agent.setThreadTracking(active);
        return super.tracking(active, state, groupIndex);
    }

    public void exitThreadOverride(Class clazz) {
        Agent.resetOverrideThreadStatus();
    }

    // Off macOS every call is forwarded, a null thread included; on macOS a null thread is
    // skipped.
    public void setFilteredThreadName(Class clazz, Thread thread, String name) {
        // On macOS, system group and AppKit threads keep their names
        if (!this.isMacOS || thread != null
                && (thread.getThreadGroup() == null || !"system".equals(thread.getThreadGroup().getName()))
                && (thread.getName() == null || !thread.getName().startsWith("AppKit")))
            Agent.setThreadName(thread, name);
    }

    // Without local tracking, or when no call site id is found, the thread is still registered,
    // with id 0 and a null string.
    public void onThreadStart(Class clazz, Object object) {
        String str = null;
        int callSiteId = 0;
        if (isLocalTracking()) {
            callSiteId = ProbeHandler.getCallSiteId(
                    ZendeNoThreadManager.getZendeNoThreadManager().threadId, true, false,
                    false, false, true);
            if (callSiteId != 0) {
                str = CallSite.getLocalString(callSiteId, 0L, 1);
            }
        }
        Agent.registerThreadStart(object, callSiteId, str);
    }
}
