/*
 * Base for probe listeners that wrap an agent probe. It builds the name of a per-probe "Callee"
 * class from a target class name and a status class, and bindProbes() loads those classes and
 * stores the probe in their static probe field. The listener callbacks here do nothing so that
 * subclasses can override them, and a static flag holds a global enabled state.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.InterceptionDefinition;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public abstract class ProbeBase implements ProbeListener {
   private static final String CALLEE_SUFFIX = "Callee";
   private static boolean enabledFlag;
   protected final com.zendeno.agent.probe.ProbeBase probe;

   public static void bindProbes(List<ProbeBase> contexts, String className) {
      // Contexts whose probe is not an AbstractProbe are skipped.
      Iterator<ProbeBase> iterator = contexts.iterator();

      while (iterator.hasNext()) {
         ProbeBase context = iterator.next();
         if (context.getProbe() instanceof AbstractProbe) {
            try {
               Class calleeClass = Class.forName(context.calleeName(className));
               // Field.set with a null target requires "probe" to be a public static field of the
               // callee class.
               Field probeField = calleeClass.getField("probe");
               probeField.set(null, context.getProbe());
            } catch (Throwable t) {
            }
         }
      }

   }

   public abstract int getStatusClass();

   protected ProbeBase(com.zendeno.agent.probe.ProbeBase probe) {
      this.probe = probe;
   }

   public InterceptionDefinition[] getInterceptionMethods2() {
      // Returns null when the probe is not an AbstractProbe.
      return probe instanceof AbstractProbe ? ((AbstractProbe)probe).getInterceptionMethods() : null;
   }

   public com.zendeno.agent.probe.ProbeBase getProbe() {
      return this.probe;
   }

   public String calleeName(String className) {
      // Example: class "Foo" with status class 5 gives "FooP5Callee", and with status class -3 it
      // gives "FooPM3Callee".
      return className + this.getProbeKey() + "Callee";
   }

   protected String getProbeKey() {
      return "P" + this.setStatusCode(this.getStatusClass());
   }

   // negative codes are written with an "M" prefix instead of a minus sign
   protected final String setStatusCode(int code) {
      return code < 0 ? "M" + -code : String.valueOf(code);
   }

   /**
    * Reads the system property zendeno.legacyUrlMode, which makes the HTTP probe intercept the
    * older URL connection factories on every Java version.
    */
   public static boolean isLegacyUrlMode() {
      // Boolean.getBoolean returns true only when the property is set to "true", ignoring case.
      return Boolean.getBoolean("zendeno.legacyUrlMode");
   }

   public static boolean isEnabled2() {
      return enabledFlag;
   }

   public static void setEnabled(boolean enabled) {
      enabledFlag = enabled;
   }

   @Override
   public void onInvoke(Object target, Class declaringClass, String className, String methodName, String signature, Object[] arguments) throws Throwable {
   }

   @Override
   public void onReturn(Class declaringClass, String className, String methodName, String signature, Object returnValue) throws Throwable {
   }

   @Override
   public void onThrow(Class declaringClass, String className, String methodName, String signature, Throwable throwable) throws Throwable {
   }
}
