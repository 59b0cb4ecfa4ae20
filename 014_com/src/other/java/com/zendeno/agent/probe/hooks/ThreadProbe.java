/*
 * Thread lifecycle hooks report sleeps, thread status overrides, name changes and thread starts to
 * the agent. The extra intercepted methods, SWT's Display.sleep and the Linux watch-service
 * poller, are routed to the native sleep handler.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.define.Probe2;
import com.zendeno.agent.probe.define.Probes;
import com.zendeno.agent.probe.define.TypeDescriptor;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.probe.structures.InterceptionMethod;

@Probes({@Probe2(name = "setName", paramTypes = TypeDescriptor.OBJECT, valueType = TypeDescriptor.VOID, order = 6144), @Probe2(name = "sleep", valueType = TypeDescriptor.VOID), @Probe2(name = "start", order = 6144)})
public class ThreadProbe extends AbstractProbe {

    // Read once per probe instance; decides whether applyThreadName filters threads.
    private final boolean macOS = AgentEnvironment.isMacOS();

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionMethodBuilder("org/eclipse/swt/widgets/Display", "sleep", "()Z", 16640).handler("nativeSleep"), // SWT native event thread
                new InterceptionMethodBuilder("sun/nio/fs/LinuxWatchService$Poller", "run", "()V", 16640).handler("nativeSleep"),
        };
    }

    public void onSleepStart(Class clazz, Object thread) {
        // marks native sleeps that the Java-side sleep instrumentation does not see
        LockManager.handleSleep(Thread.currentThread(), true);
    }

    public void onSleepEnd(Class clazz)
    {
        LockManager.handleSleep(Thread.currentThread(), false);
    }

    // An exception thrown out of the sleep still clears the sleeping flag, so the thread is not
    // left marked as asleep.
    public void onSleepError(Throwable e, Class clazz) {
        onSleepEnd(clazz);
    }

    // Paired with resetThreadStatus: the override value 2 stays in effect until the reset hook
    // runs.
    public void overrideThreadStatus(Class clazz, Object object) {
        Agent.setOverrideThreadStatus(2);
    }

    public void resetThreadStatus(Class clazz) {
        Agent.resetOverrideThreadStatus();
    }

    // Off macOS every name is applied. On macOS a name is applied only to a non-null thread that
    // is not in a group named "system" and whose current name does not start with "AppKit". For
    // example, a thread named "AppKit Thread" is skipped.
    public void applyThreadName(Class clazz, Thread thread, String name) {
        if (!macOS || thread != null &&
                ((thread.getThreadGroup() == null) || !"system".equals(thread.getThreadGroup().getName())) &&
                ((thread.getName() == null) || !thread.getName().startsWith("AppKit"))) {
            Agent.setThreadName(thread, name);
        }
    }

    // When tracking is on, the start is tagged with this agent thread's current call site, set to
    // type 1 and turned into a string; otherwise the stack passed to the agent is null.
    public void onThreadStart(Class clazz, Object instance) {
        String stack = null;
        if (isTracking()) {
            ProbeHandler.CallSite callSite = ProbeHandler.getCallSite0(ZendeNoThreadManager
                    .getZendeNoThreadManager().threadId, true);
            if (callSite != null) {
                callSite.setType(1);
                stack = callSite.toString();
            }
        }

        Agent.registerThreadStart(instance, stack);
    }

}
