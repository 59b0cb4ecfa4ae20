/*
 * Thread probe for setName, sleep and start, plus three extra interception points routed to named
 * handlers. Its handlers forward to the agent: thread names are applied, except for some system
 * threads on macOS, and thread starts are registered with their call site when local tracking is
 * on. Sleep handling and the thread status override are switched by paired methods,
 * enableSleepHandling with disableSleepHandling and overrideThreadStatus with resetThreadStatus.
 * tracking sets the agent's thread tracking mode before the base class runs.
 */
package com.zendeno.agent.probe.thread;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.InternalProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.definition.MethodDefinition;
import com.zendeno.agent.probe.definition.ProbeDefinition;
import com.zendeno.agent.probe.definition.ValueType;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ThreadUtil;

@ProbeDefinition(methods = {
        @MethodDefinition(name = "setName", flags = 0x800001800L, returnType = ValueType.VOID, parameterType = ValueType.OBJECT),
        @MethodDefinition(name = "sleep", returnType = ValueType.VOID, flags = 0x4000L),
        @MethodDefinition(name = "start", flags = 0x800001800L)
})
public class ThreadProbe extends ThreadProbeBase {
    // Read once per probe instance and used only by applyThreadName.
    private final boolean macOS = AgentEnvironment.isMacOS();

    public ThreadProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Two entries are routed to the nativeSleep handler and one to subPollerLoop, replacing
        // the default handler names.
        return new InterceptionDefinition[]{
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "sleep", "()Z", 0x4100L).withHandlerName("nativeSleep"),
                new InterceptionDefinition("sun/nio/fs/LinuxWatchService$Poller", "run", "()V", 0x4100L).withHandlerName("nativeSleep"),
                new InterceptionDefinition("sun.nio.ch.Poller", "subPollerLoop", "(Lsun/nio/ch/Poller;)V", 0x1800L).withHandlerName("subPollerLoop"),
        };
    }

    public void ignoreCurrentThread() {
        // Records whether the calling thread is virtual; a platform thread calling this stores
        // false.
        Agent.setIgnoredVThread(ThreadUtil.isVirtual(Thread.currentThread()));
    }

    public void enableSleepHandling() {
        LockManager.handleSleep(true);
    }

    public void disableSleepHandling() {
        LockManager.handleSleep(false);
    }

    public void overrideThreadStatus() {
        // Pairs with resetThreadStatus, which clears the override.
        Agent.setOverrideThreadStatus(2);
    }

    public void resetThreadStatus() {
        Agent.resetOverrideThreadStatus();
    }

    @Override
    public InternalProbe tracking(boolean zipped, boolean[] relativeEndTimes, int methodCount) {
        Agent.setThreadTracking(zipped);
        return super.tracking(zipped, relativeEndTimes, methodCount);
    }

    public void applyThreadName(Thread thread, String string) {
        // On macOS the name is left alone for a null thread, a thread whose group is named
        // "system" or a name starting with "AppKit"; on other systems every call sets the name.
        if (macOS && (thread == null || (thread.getThreadGroup() != null && "system".equals(thread.getThreadGroup().getName())) || (thread.getName() != null && thread.getName().startsWith("AppKit")))) {
            // don't change the name of system threads on OS X (these can be AppKit
            // threads too; in this case we try to match a prefix)
        } else {
            Agent.setThreadName(thread, string);
        }
    }

    // csId stays 0 and threadName null unless local tracking is on and a non-zero call site is
    // found. The calling thread is registered together with the object o.
    public void registerThreadStart(Object o) {
        int csId = 0;
        String threadName = null;
        if (isLocalTracking()) {
            csId = ProbeHandler.Native.getCallSiteId(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, true, false, false, false, true);
            if (csId != 0) {
                threadName = CallSite.getLocalString(csId, 0, 1);
            }
        }
        Agent.registerThreadStart(Thread.currentThread(), o, csId, threadName);
    }

}
