/*
 * Intercepts thread renaming, thread starts and native wait loops, and forwards each event to the
 * agent's thread and lock bookkeeping. The Defs annotation declares setName, sleep and start
 * hooks. getInterceptionMethods routes the listed wait-loop methods to advice by name. Sleep entry
 * and exit go to LockManager, and status overrides and ignored virtual threads go to Agent.
 */
package com.zendeno.agent.probe.thread;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.interception.Defs;
import com.zendeno.agent.probe.interception.MethodDef;
import com.zendeno.agent.probe.interception.ProbeType;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.agent.util.ThreadUtils;

/**
 * Probe for thread naming, thread starts and sleeping in native wait loops.
 */
@Defs({
    @MethodDef(name = "setName", returnType = ProbeType.VOID, flags = 0x800001800L,
            argumentType = ProbeType.OBJECT),
    @MethodDef(name = "sleep", returnType = ProbeType.VOID, flags = 0x4000L),
    @MethodDef(name = "start", flags = 0x800001800L) })
public class TimerInterceptor extends ThreadProbeBase
{
    // Evaluated once per instance and used only by nameThread.
    private final boolean onMacOS = AgentEnvironment.isMacOS();

    public TimerInterceptor() {
        super(true);
    }

    @Override
    public AdviceSpec[] getInterceptionMethods() {
        // Display.sleep and the Linux watch-service poller both map to the nativeSleep advice,
        // while the poller's subPollerLoop has its own advice.
        return new AdviceSpec[] {
                new AdviceSpec("org/eclipse/swt/widgets/Display", "sleep", "()Z",
                        16640L)
                    .withAdvice("nativeSleep"),
                new AdviceSpec("sun/nio/fs/LinuxWatchService$Poller", "run", "()V",
                        16640L)
                    .withAdvice("nativeSleep"),
                new AdviceSpec("sun.nio.ch.Poller", "subPollerLoop", "(Lsun/nio/ch/Poller;)V",
                        6144L)
                    .withAdvice("subPollerLoop")};
    }

    public void ignoreCurrentThread()
    {
        // Hands the virtual thread that ThreadUtils resolves for the current thread to the agent's
        // ignore setting.
        Agent.setIgnoredVThread(ThreadUtils.getVirtualThread(Thread.currentThread()));
    }

    public void beginSleep()
    {
        // Passing true marks entry into a sleep, and endSleep passes false for leaving it.
        LockManager.handleSleep(true);
    }

    public void endSleep()
    {
        LockManager.handleSleep(false);
    }

    public void overrideThreadStatus()
    {
        Agent.setOverrideThreadStatus(2);
    }

    public void resetThreadStatus()
    {
        Agent.resetOverrideThreadStatus();
    }

    @Override
    public BaseProbe tracking(boolean threadTrackingEnabled, boolean[] enableByDefault, int cpuSamplingMethod)
    {
        // The agent's flag is set before the base class applies the same settings.
        Agent.setThreadTracking(threadTrackingEnabled);
        return super.tracking(threadTrackingEnabled, enableByDefault, cpuSamplingMethod);
    }

    // on macOS, names of system group threads and AppKit threads are not passed on
    public void nameThread(Thread thread, String name)
    {
        // Off macOS every call is forwarded, including one with a null thread. On macOS the thread
        // must be non-null, must not be in a group named "system", and must not have a name
        // starting with "AppKit".
        if (!onMacOS ||
                (thread != null && (thread.getThreadGroup() == null || !"system".equals(thread.getThreadGroup().getName()))) &&
                (thread.getName() == null || !thread.getName().startsWith("AppKit"))) {
            Agent.setThreadName(thread, name);
        }
    }

    public void onThreadStart(Object runnable)
    {
        int csId = 0;
        String localString = null;

        if (isLocalTracking()) {
            csId = ProbeHandler.getCallSiteId(
                    ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, true, false, false, false, true);
            // A call-site id of 0 means none was found, so the local-string lookup is skipped and
            // registration gets 0 and null.
            if (csId != 0) {
                localString = CallSite.getLocalString(csId, 0L, 1);
            }
        }

        Agent.registerThreadStart(Thread.currentThread(), runnable, csId, localString);
    }
}
