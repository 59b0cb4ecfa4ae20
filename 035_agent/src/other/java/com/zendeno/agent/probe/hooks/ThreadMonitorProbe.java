/*
 * Hooks thread lifecycle events for the agent. Entering and leaving a sleep toggles LockManager's
 * sleep state, and the error path reuses the normal exit. Override status is set and reset around
 * hooked calls, and thread renames are forwarded to the agent. Each thread start is registered,
 * with a local call site tag when local tracking is on. Switching tracking also switches agent
 * thread tracking before the base probe handles it.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.annotations.ArgType;
import com.zendeno.agent.probe.annotations.ProbeClassAnnotation;
import com.zendeno.agent.probe.annotations.ProbeMethodAnnotation;
import com.zendeno.agent.util.HookSpec;
import com.zendeno.agent.probe.structures.InterceptionMethod;

@ProbeClassAnnotation(
   methods = {@ProbeMethodAnnotation(
   name = "setName",
   flags = 6144,
   argumentType = ArgType.OBJECT,
   returnType = ArgType.VOID
), @ProbeMethodAnnotation(
   name = "sleep",
   returnType = ArgType.VOID
), @ProbeMethodAnnotation(
   name = "start",
   flags = 6144
)}
)
public class ThreadMonitorProbe extends BaseProbe {
   // Read once per probe instance; only on macOS are some renames filtered.
   private final boolean macOs = AgentEnvironment.isMacOS();

   public ThreadMonitorProbe() {
      super(true);
   }

   public InterceptionMethod[] getInterceptionMethods() {
      return new InterceptionMethod[]{(new HookSpec("org/eclipse/swt/widgets/Display", "sleep", "()Z", 16640)).withName("nativeSleep"), (new HookSpec("sun/nio/fs/LinuxWatchService$Poller", "run", "()V", 16640)).withName("nativeSleep")};
   }

   public void beginSleep(Class var1, Object var2) {
      LockManager.handleSleep(true);
   }

   public void endSleep(Class var1) {
      LockManager.handleSleep(false);
   }

   public void endSleepOnError(Throwable var1, Class var2) {
      this.endSleep(var2);
   }

   public void setThreadOverride(Class var1, Object var2) {
      Agent.setOverrideThreadStatus(2);
   }

   @Override
   public ProbeBase tracking(boolean var1, boolean[] var2, int var3) {
      Agent.setThreadTracking(var1);
      return super.tracking(var1, var2, var3);
   }

   public void resetThreadOverride(Class var1) {
      Agent.resetOverrideThreadStatus();
   }

   // On macOS, system threads and AppKit threads keep their names.
   public void applyThreadName(Class var1, Thread var2, String var3) {
      // On other systems every rename passes. On macOS a null thread is skipped, and a thread
      // named "AppKit Thread" keeps its name.
      if (!this.macOs || var2 != null && (var2.getThreadGroup() == null || !"system".equals(var2.getThreadGroup().getName())) && (var2.getName() == null || !var2.getName().startsWith("AppKit"))) {
         Agent.setThreadName(var2, var3);
      }

   }

   // Without local tracking, or when the call site id is 0, the start is registered with id 0 and
   // a null tag.
   public void onThreadStart(Class var1, Object var2) {
      String var3 = null;
      int var4 = 0;
      if (this.isLocalTracking()) {
         ZendeNoThreadManager var5 = ZendeNoThreadManager.getZendeNoThreadManager();
         var4 = ProbeHandler.getCallSiteId(var5.threadId, true, false, false, false, true);
         if (var4 != 0) {
            var3 = CallSite.getLocalString(var4, 0L, 1);
         }
      }

      Agent.registerThreadStart(var2, var4, var3);
   }
}
