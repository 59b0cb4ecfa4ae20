/*
 * Handles thread lifecycle hooks by forwarding thread-name changes, thread starts, sleep handling
 * and the override thread status to Agent and LockManager. When local tracking is on, it also
 * records the call site that starts a thread. The class annotation declares setName, sleep and
 * start with flags and argument kinds, and getInterceptionMethods adds three further methods.
 * Sleep handling and the override status are each switched by a pair of methods, one setting and
 * one undoing the change.
 */
package com.zendeno.agent.probe.remote;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.support.ArgumentKind;
import com.zendeno.agent.probe.support.ClassDefinition;
import com.zendeno.agent.probe.support.FieldDefinition;
import com.zendeno.agent.util.InterceptionDefinition;

@ClassDefinition(methods = {
    @FieldDefinition(name = "setName", flags = 34359744512L, parameterType = ArgumentKind.OBJECT, returnType = ArgumentKind.VOID),
    @FieldDefinition(name = "sleep", returnType = ArgumentKind.VOID, flags = 16384L),
    @FieldDefinition(name = "start", flags = 34359744512L),
})
public class ThreadProbe extends AbstractProbe {
  // Computed once per instance, so the platform check is not repeated on every name change.
  private final boolean macOs = AgentEnvironment.isMacOS();

  public ThreadProbe() {
    super(true);
  }

  // Passes whether the current thread is virtual, so the value is updated on every call rather
  // than only set.
  public void ignoreVirtualThread() {
    Agent.setIgnoredVThread(ThreadSupportProvider.getSupport().isVirtual(Thread.currentThread()));
  }

  public void enableSleepHandling() {
    LockManager.handleSleep(true);
  }

  public void disableSleepHandling() {
    LockManager.handleSleep(false);
  }

  public void setOverrideStatus() {
    Agent.setOverrideThreadStatus(2);
  }

  public void resetOverrideStatus() {
    Agent.resetOverrideThreadStatus();
  }

  @Override
  public AbstractProbe tracking(boolean sendSnapshot, boolean[] varArray, int packedVersion) {
    // Thread tracking in Agent follows sendSnapshot before the base class processes the tracking
    // change.
    Agent.setThreadTracking(sendSnapshot);
    return super.tracking(sendSnapshot, varArray, packedVersion);
  }

  public void applyThreadName(Thread thread, String name) {
    // On macOS a name is forwarded only for a non-null thread outside the "system" thread group
    // whose current name does not start with the fixed prefix checked below. On other platforms
    // every call is forwarded, including one with a null thread.
    if (macOs) {
      if (thread != null
              && (thread.getThreadGroup() == null || !"system".equals(thread.getThreadGroup().getName()))
              && (thread.getName() == null || !thread.getName().startsWith("AppKit"))) {
        Agent.setThreadName(thread, name);
      }
    } else {
      Agent.setThreadName(thread, name);
    }
  }

  public void registerThreadStart(Object runnable) {
    int callSiteId = 0;
    String callSiteString = null;

    // Without local tracking, the start is registered with call-site id 0 and a null string.
    if (!isLocalTracking()) {
      Thread t = Thread.currentThread();
      Agent.registerThreadStart(t, runnable, callSiteId, callSiteString);
      return;
    } else {
      ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
      // The native lookup on the thread manager pointer supplies the id of the site starting the
      // thread.
      callSiteId = ProbeHandler.Native.getCallSiteId(threadManager.threadManagerPointer,
          true, false, false, false, true);
      // A local string is built only for a nonzero id; for example, id 0 registers the start with
      // a null string, as in the untracked case.
      if (callSiteId != 0) {
        callSiteString = CallSite.getLocalString(callSiteId, 0L, 1);
      }
    }

    Thread t = Thread.currentThread();
    Agent.registerThreadStart(t, runnable, callSiteId, callSiteString);
  }

  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    // The key nativeSleep is reused for two different methods, while the third method has its own
    // key.
    return
        new InterceptionDefinition[]{
            new InterceptionDefinition(
                "org/eclipse/swt/widgets/Display",
                "sleep",
                "()Z",
                16640L)
                .withKey("nativeSleep"),

            new InterceptionDefinition(
                "sun/nio/fs/LinuxWatchService$Poller",
                "run",
                "()V",
                16640L)
                .withKey("nativeSleep"),

            new InterceptionDefinition(
                "sun.nio.ch.Poller",
                "subPollerLoop",
                "(Lsun/nio/ch/Poller;)V",
                6144L)
                .withKey("subPollerLoop")
        };
  }
}
