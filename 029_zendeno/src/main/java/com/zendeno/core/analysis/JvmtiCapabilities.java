/*
 * Describes which profiling features can be used on each kind of target JVM. The abstract base
 * holds the display names, availability, support state, probe status and an enabled flag. The
 * nested subclasses answer the feature queries with fixed values or with flags given to their
 * constructors. They chain through protected constructors, so each deeper class overrides only
 * what differs from its parent: IbmJava18Capabilities turns allocation tracking, CPU times and
 * sampling back on over IbmJava16Capabilities, and IbmJava18RestrictedCapabilities adds probe
 * events on top. createDefault supplies the set used when nothing more specific is known. After
 * construction only the enabled flag can change, through setEnabled.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.config.status.ProbeStatus;
import com.zendeno.core.config.CapabilityInfo;

public abstract class JvmtiCapabilities implements CapabilityInfo {
   private final String fullName;
   private final String shortName;
   private final boolean available;
   /**
    * Set only by the constructor; no setter is shown, so getSupport returns whatever the creating
    * subclass passed in.
    */
   private CapabilityInfo.SupportState support;
   private final ProbeStatus status;
   /**
    * Starts out true; LoadConnection.readResponse overwrites it from the loaded protocol version
    * through setEnabled.
    */
   private boolean enabled = true;

   public static class Jvmti10Capabilities extends JvmtiCapabilities {
      public Jvmti10Capabilities(boolean available) {
         // The public constructor fixes the support state to FALSE and the status to
         // UNAVAILABLE_JAVA_BELOW_17, so only availability comes from the caller.
         super("JVMTI 1.0 (Java 1.5)", "Java 1.5", CapabilityInfo.SupportState.FALSE, available, ProbeStatus.UNAVAILABLE_JAVA_BELOW_17);
      }

      /**
       * Lets Jvmti11Capabilities supply its own names, support and status while inheriting every
       * answer it does not override.
       */
      protected Jvmti10Capabilities(String fullName, String shortName, CapabilityInfo.SupportState support, boolean available, ProbeStatus status) {
         super(fullName, shortName, support, available, status);
      }

      @Override
      public boolean supportsHeapWalk() {
         return false;
      }

      @Override
      public boolean supportsRetransform() {
         return false;
      }

      @Override
      public boolean supportsAllocationTracking() {
         return false;
      }

      @Override
      public boolean isRestricted() {
         return false;
      }

      @Override
      public boolean supportsMonitorTracking() {
         return false;
      }

      @Override
      public boolean supportsThreadStates() {
         return false;
      }

      /**
       * CPU times and sampling are the only features this level reports as true; every other
       * supports method here returns false.
       */
      @Override
      public boolean supportsCpuTimes() {
         return true;
      }

      @Override
      public boolean supportsSampling() {
         return true;
      }

      @Override
      public boolean supportsHeapDump() {
         return false;
      }

      @Override
      public boolean supportsProbeEvents() {
         return false;
      }
   }

   /**
    * Turns on heap walk, retransform, allocation and monitor tracking, thread states and heap
    * dump, keeps CPU times and sampling from its parent, and still reports no probe events and no
    * restriction.
    */
   public static class Jvmti11Capabilities extends JvmtiCapabilities.Jvmti10Capabilities {
      private final boolean hasMonitorInfo;
      private final boolean hasRedefine;

      /**
       * Unlike the feature queries, monitor info and redefine come from the caller rather than
       * from the class, so two instances can differ there.
       */
      public Jvmti11Capabilities(CapabilityInfo.SupportState support, boolean available, boolean hasMonitorInfo, boolean hasRedefine, ProbeStatus status) {
         super("JVMTI 1.1 (Java 1.6 and higher)", "JVMTI", support, available, status);
         this.hasMonitorInfo = hasMonitorInfo;
         this.hasRedefine = hasRedefine;
      }

      @Override
      public boolean supportsHeapWalk() {
         return true;
      }

      @Override
      public boolean supportsRetransform() {
         return true;
      }

      @Override
      public boolean supportsAllocationTracking() {
         return true;
      }

      @Override
      public boolean supportsMonitorTracking() {
         return true;
      }

      @Override
      public boolean supportsThreadStates() {
         return true;
      }

      @Override
      public boolean supportsHeapDump() {
         return true;
      }

      @Override
      public boolean hasMonitorInfo() {
         return this.hasMonitorInfo;
      }

      @Override
      public boolean hasRedefine() {
         return this.hasRedefine;
      }
   }

   public static class IbmJava16Capabilities extends JvmtiCapabilities {
      public IbmJava16Capabilities(boolean available) {
         // Delegates to the protected constructor with support FALSE, so only availability varies
         // for this public form.
         this("Restricted JVMTI 1.1 (IBM Java 1.6 and 1.7)", "IBM 1.7 and 1.8 JVMs", CapabilityInfo.SupportState.FALSE, available);
      }

      protected IbmJava16Capabilities(String fullName, String shortName, CapabilityInfo.SupportState support, boolean available) {
         // The status is not a parameter here, so this class and every subclass below it,
         // OpenJ9Capabilities included, reports UNAVAILABLE_IBM.
         super(fullName, shortName, support, available, ProbeStatus.UNAVAILABLE_IBM);
      }

      /**
       * Inherited unchanged by IbmJava18Capabilities, IbmJava18RestrictedCapabilities and
       * OpenJ9Capabilities, so all of them answer true.
       */
      @Override
      public boolean isIbm() {
         return true;
      }

      @Override
      public boolean supportsHeapWalk() {
         return false;
      }

      @Override
      public boolean supportsRetransform() {
         return true;
      }

      @Override
      public boolean supportsAllocationTracking() {
         return false;
      }

      /**
       * The whole branch reports itself as restricted; no subclass shown overrides this.
       */
      @Override
      public boolean isRestricted() {
         return true;
      }

      @Override
      public boolean supportsMonitorTracking() {
         return true;
      }

      @Override
      public boolean supportsCpuTimes() {
         return false;
      }

      @Override
      public boolean supportsSampling() {
         return false;
      }

      @Override
      public boolean supportsThreadStates() {
         return true;
      }

      @Override
      public boolean supportsHeapDump() {
         return false;
      }

      @Override
      public boolean supportsProbeEvents() {
         return false;
      }
   }

   /**
    * Changes only three answers of its parent: allocation tracking, CPU times and sampling become
    * true, while heap walk, heap dump and probe events stay false.
    */
   public static class IbmJava18Capabilities extends JvmtiCapabilities.IbmJava16Capabilities {
      public IbmJava18Capabilities(boolean available) {
         this("Restricted JVMTI 1.1 (IBM Java 1.8)", "IBM JVMs", CapabilityInfo.SupportState.FALSE, available);
      }

      protected IbmJava18Capabilities(String fullName, String shortName, CapabilityInfo.SupportState support, boolean available) {
         super(fullName, shortName, support, available);
      }

      @Override
      public boolean supportsAllocationTracking() {
         return true;
      }

      @Override
      public boolean supportsCpuTimes() {
         return true;
      }

      @Override
      public boolean supportsSampling() {
         return true;
      }
   }

   /**
    * Reaches its behaviour through IbmJava18RestrictedCapabilities, so it has probe events,
    * allocation tracking, CPU times and sampling, and it adds heap walk. Unlike the other
    * constructors in this branch, it takes the support state from the caller.
    */
   public static class OpenJ9Capabilities extends JvmtiCapabilities.IbmJava18RestrictedCapabilities {
      private boolean enabledFlag;

      public OpenJ9Capabilities(CapabilityInfo.SupportState support, boolean available, boolean enabledFlag) {
         super("OpenJ9 JVMTI 1.1", "OpenJ9 JVMs", support, available);
         this.enabledFlag = enabledFlag;
      }

      @Override
      public boolean supportsHeapWalk() {
         return true;
      }

      /**
       * Redefine here follows the constructor flag instead of the base default of false.
       */
      @Override
      public boolean hasRedefine() {
         return this.enabledFlag;
      }
   }

   /**
    * Uses the same names as IbmJava18Capabilities; the only difference is that it reports probe
    * events.
    */
   public static class IbmJava18RestrictedCapabilities extends JvmtiCapabilities.IbmJava18Capabilities {
      public IbmJava18RestrictedCapabilities(boolean available) {
         this("Restricted JVMTI 1.1 (IBM Java 1.8)", "IBM JVMs", CapabilityInfo.SupportState.FALSE, available);
      }

      protected IbmJava18RestrictedCapabilities(String fullName, String shortName, CapabilityInfo.SupportState support, boolean available) {
         super(fullName, shortName, support, available);
      }

      @Override
      public boolean supportsProbeEvents() {
         return true;
      }
   }

   /**
    * Always constructed as available with status AVAILABLE and support FALSE. Sampling is its only
    * feature, and it is the only class here whose isFlightRecorder returns true.
    */
   public static class FlightRecorderCapabilities extends JvmtiCapabilities {
      private boolean recorderEnabled;

      public FlightRecorderCapabilities(boolean recorderEnabled) {
         super("JDK Flight Recorder", "Flight Recorder", CapabilityInfo.SupportState.FALSE, true, ProbeStatus.AVAILABLE);
         this.recorderEnabled = recorderEnabled;
      }

      @Override
      public boolean supportsHeapWalk() {
         return false;
      }

      @Override
      public boolean supportsRetransform() {
         return false;
      }

      @Override
      public boolean supportsAllocationTracking() {
         return false;
      }

      @Override
      public boolean isRestricted() {
         return false;
      }

      @Override
      public boolean supportsMonitorTracking() {
         return false;
      }

      @Override
      public boolean supportsThreadStates() {
         return false;
      }

      @Override
      public boolean supportsCpuTimes() {
         return false;
      }

      @Override
      public boolean supportsSampling() {
         return true;
      }

      @Override
      public boolean supportsHeapDump() {
         return false;
      }

      @Override
      public boolean supportsProbeEvents() {
         return false;
      }

      @Override
      public boolean isFlightRecorder() {
         return true;
      }

      @Override
      public boolean hasRedefine() {
         // Returns the recorderEnabled flag from the constructor rather than the base default of
         // false.
         return this.recorderEnabled;
      }
   }

   /**
    * The constructor is package-private, so every concrete capability set has to be a subclass
    * declared in this package.
    */
   JvmtiCapabilities(String fullName, String shortName, CapabilityInfo.SupportState support, boolean available, ProbeStatus status) {
      this.fullName = fullName;
      this.shortName = shortName;
      this.support = support;
      this.available = available;
      this.status = status;
   }

   /**
    * Yields a JVMTI 1.1 set with UNKNOWN support, marked available with status AVAILABLE, and with
    * monitor info and redefine both off.
    */
   public static JvmtiCapabilities createDefault() {
      return new JvmtiCapabilities.Jvmti11Capabilities(CapabilityInfo.SupportState.UNKNOWN, true, false, false, ProbeStatus.AVAILABLE);
   }

   @Override
   public String getShortName() {
      return this.shortName;
   }

   /**
    * The base defaults for isIbm, hasMonitorInfo, hasRedefine and isFlightRecorder are false; the
    * subclasses above override them where they differ.
    */
   @Override
   public boolean isIbm() {
      return false;
   }

   @Override
   public CapabilityInfo.SupportState getSupport() {
      return this.support;
   }

   @Override
   public boolean isAvailable() {
      return this.available;
   }

   @Override
   public boolean hasMonitorInfo() {
      return false;
   }

   @Override
   public boolean hasRedefine() {
      return false;
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * LoadConnection casts its capabilities to this class and calls this once it knows the loaded
    * protocol version.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public boolean isFlightRecorder() {
      return false;
   }

   @Override
   public ProbeStatus getProbeStatus() {
      return this.status;
   }

   @Override
   public String toString() {
      // Returns the full name, while getShortName gives the shorter label.
      return this.fullName;
   }
}
