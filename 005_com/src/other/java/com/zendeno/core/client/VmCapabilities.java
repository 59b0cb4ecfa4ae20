/*
 * Fixed capability profiles for the kinds of VM an agent can run in. The base class stores the
 * name returned by toString, the description, mode, enabled flag and unavailability reason, and
 * answers false for restriction, extended events, modern JDK and Flight Recorder. Each subclass
 * answers the feature queries with constants. Two chains build on each other, JVMTI 1.0 to 1.1 and
 * restricted IBM to 1.8 to base to OpenJ9, with Flight Recorder standing alone, so a subclass
 * overrides only what differs from its parent.
 */
package com.zendeno.core.client;

import com.zendeno.agent.features.status.Availability;

public abstract class VmCapabilities implements com.zendeno.core.base.AgentCapabilities {
    private final String name;
    private final String description;
    private com.zendeno.core.base.AgentCapabilities.Mode mode;
    private final boolean enabled;
    private final Availability unavailableReason;

    /**
     * The default is a JVMTI 1.1 profile with UNKNOWN mode: enabled, no extended events, not a
     * modern JDK, and AVAILABLE.
     */
    public static VmCapabilities createDefault() {
        return new Jvmti11Capabilities(Mode.UNKNOWN, true, false, false, Availability.AVAILABLE);
    }

    /**
     * Supports sampling and instrumentation only. The public constructor fixes mode FALSE and
     * reason UNAVAILABLE_JAVA_BELOW_17; the protected one lets a subclass set its own name, mode
     * and reason.
     */
    public static class Jvmti10Capabilities extends VmCapabilities {
        public Jvmti10Capabilities(boolean enabled) {
            super("JVMTI 1.0 (Java 1.5)", "Java 1.5", com.zendeno.core.base.AgentCapabilities.Mode.FALSE, enabled, Availability.UNAVAILABLE_JAVA_BELOW_17);
        }

        protected Jvmti10Capabilities(String name, String description, com.zendeno.core.base.AgentCapabilities.Mode mode, boolean enabled, Availability unavailableReason) {
            super(name, description, mode, enabled, unavailableReason);
        }

        @Override
        public boolean supportsSampling() {
            return true;
        }

        @Override
        public boolean supportsInstrumentation() {
            return true;
        }

        @Override
        public boolean supportsMonitorEvents() {
            return false;
        }

        @Override
        public boolean supportsRetransformation() {
            return false;
        }

        @Override
        public boolean supportsAsyncSampling() {
            return false;
        }

        @Override
        public boolean supportsHeapWalker() {
            return false;
        }

        @Override
        public boolean supportsAllocationTracking() {
            return false;
        }

        @Override
        public boolean supportsThreadEvents() {
            return false;
        }

        @Override
        public boolean hasExtendedIbmSupport() {
            return false;
        }

        @Override
        public boolean isIbmVm() {
            return false;
        }
    }

    /**
     * Keeps sampling and instrumentation from its parent and turns on monitor events,
     * retransformation, async sampling, heap walker, allocation tracking and thread events, while
     * the IBM answers stay false. Extended events and modern JDK come from the constructor.
     */
    public static class Jvmti11Capabilities extends Jvmti10Capabilities {
        private final boolean extendedEvents;
        private final boolean modernJdk;

        public Jvmti11Capabilities(com.zendeno.core.base.AgentCapabilities.Mode mode, boolean enabled, boolean extendedEvents, boolean modernJdk, Availability unavailableReason) {
            super("JVMTI 1.1 (Java 1.6 and higher)", "JVMTI", mode, enabled, unavailableReason);
            this.extendedEvents = extendedEvents;
            this.modernJdk = modernJdk;
        }

        @Override
        public boolean supportsMonitorEvents() {
            return true;
        }

        @Override
        public boolean supportsRetransformation() {
            return true;
        }

        @Override
        public boolean supportsAsyncSampling() {
            return true;
        }

        @Override
        public boolean supportsHeapWalker() {
            return true;
        }

        @Override
        public boolean supportsAllocationTracking() {
            return true;
        }

        @Override
        public boolean supportsThreadEvents() {
            return true;
        }

        @Override
        public boolean hasExtendedEvents() {
            return extendedEvents;
        }

        @Override
        public boolean isModernJdk() { return modernJdk; }
    }

    /**
     * A restricted IBM profile: the constructor always sets reason UNAVAILABLE_IBM, isRestricted
     * and isIbmVm answer true, and only monitor events, heap walker and thread events are
     * supported.
     */
    public static class RestrictedIbmCapabilities extends VmCapabilities {
        public RestrictedIbmCapabilities(boolean enabled) {
            this("Restricted JVMTI 1.1 (IBM Java 1.6 and 1.7)", "IBM 1.7 and 1.8 JVMs", com.zendeno.core.base.AgentCapabilities.Mode.FALSE, enabled);
        }

        protected RestrictedIbmCapabilities(String name, String description, com.zendeno.core.base.AgentCapabilities.Mode mode, boolean enabled) {
            super(name, description, mode, enabled, Availability.UNAVAILABLE_IBM);
        }

        @Override
        public boolean isRestricted() {
            return true;
        }

        @Override
        public boolean supportsSampling() {
            return false;
        }

        @Override
        public boolean supportsInstrumentation() {
            return false;
        }

        @Override
        public boolean supportsMonitorEvents() {
            return true;
        }

        @Override
        public boolean supportsRetransformation() {
            return false;
        }

        @Override
        public boolean supportsAsyncSampling() {
            return false;
        }

        @Override
        public boolean supportsHeapWalker() {
            return true;
        }

        @Override
        public boolean supportsAllocationTracking() {
            return false;
        }

        @Override
        public boolean supportsThreadEvents() {
            return true;
        }

        @Override
        public boolean hasExtendedIbmSupport() {
            return false;
        }

        @Override
        public boolean isIbmVm() {
            return true;
        }
    }

    /**
     * Adds sampling, instrumentation and allocation tracking to the restricted IBM profile;
     * retransformation and async sampling stay off.
     */
    public static class RestrictedIbm18Capabilities extends RestrictedIbmCapabilities {
        public RestrictedIbm18Capabilities(boolean enabled) {
            this("Restricted JVMTI 1.1 (IBM Java 1.8)", "IBM JVMs", com.zendeno.core.base.AgentCapabilities.Mode.FALSE, enabled);
        }

        protected RestrictedIbm18Capabilities(String name, String description, com.zendeno.core.base.AgentCapabilities.Mode mode, boolean enabled) {
            super(name, description, mode, enabled);
        }

        @Override
        public boolean supportsSampling() {
            return true;
        }

        @Override
        public boolean supportsInstrumentation() {
            return true;
        }

        @Override
        public boolean supportsAllocationTracking() {
            return true;
        }
    }

    /**
     * Has the same name and description as the 1.8 profile; the only difference is that
     * hasExtendedIbmSupport answers true.
     */
    public static class RestrictedIbmBaseCapabilities extends RestrictedIbm18Capabilities {
        public RestrictedIbmBaseCapabilities(boolean enabled) {
            this("Restricted JVMTI 1.1 (IBM Java 1.8)", "IBM JVMs", com.zendeno.core.base.AgentCapabilities.Mode.FALSE, enabled);
        }

        protected RestrictedIbmBaseCapabilities(String name, String description, com.zendeno.core.base.AgentCapabilities.Mode mode, boolean enabled) {
            super(name, description, mode, enabled);
        }

        @Override
        public boolean hasExtendedIbmSupport() {
            return true;
        }
    }

    /**
     * Adds retransformation and the modern JDK flag to the base IBM profile. It inherits true for
     * isRestricted and isIbmVm along with the UNAVAILABLE_IBM reason, and unlike its parents it
     * takes the mode from the caller.
     */
    public static class OpenJ9Capabilities extends RestrictedIbmBaseCapabilities {
        private boolean modernJdk;

        public OpenJ9Capabilities(com.zendeno.core.base.AgentCapabilities.Mode mode, boolean enabled, boolean modernJdk) {
            super("OpenJ9 JVMTI 1.1", "OpenJ9 JVMs", mode, enabled);
            this.modernJdk = modernJdk;
        }

        @Override
        public boolean supportsRetransformation() {
            return true;
        }

        @Override
        public boolean isModernJdk() {
            return modernJdk;
        }
    }

    /**
     * Always enabled and AVAILABLE, with mode FALSE; only sampling is supported, isFlightRecorder
     * answers true, and modern JDK comes from the constructor.
     */
    public static class FlightRecorderCapabilities extends VmCapabilities {
        private boolean modernJdk;

        public FlightRecorderCapabilities(boolean modernJdk) {
            super("JDK Flight Recorder", "Flight Recorder", com.zendeno.core.base.AgentCapabilities.Mode.FALSE, true, Availability.AVAILABLE);
            this.modernJdk = modernJdk;
        }

        @Override
        public boolean supportsSampling() {
            return true;
        }

        @Override
        public boolean supportsInstrumentation() {
            return false;
        }

        @Override
        public boolean supportsMonitorEvents() {
            return false;
        }

        @Override
        public boolean supportsRetransformation() {
            return false;
        }

        @Override
        public boolean supportsAsyncSampling() {
            return false;
        }

        @Override
        public boolean supportsHeapWalker() {
            return false;
        }

        @Override
        public boolean supportsAllocationTracking() {
            return false;
        }

        @Override
        public boolean supportsThreadEvents() {
            return false;
        }

        @Override
        public boolean hasExtendedIbmSupport() {
            return false;
        }

        @Override
        public boolean isIbmVm() {
            return false;
        }

        @Override
        public boolean isModernJdk() {
            return modernJdk;
        }

        @Override
        public boolean isFlightRecorder() {
            return true;
        }
    }

    /**
     * Package-private, so a new direct subclass must live in this package; the nested profiles
     * pass their fixed names and descriptions here.
     */
    VmCapabilities(String name,
                   String description,
                   com.zendeno.core.base.AgentCapabilities.Mode mode,
                   boolean enabled,
                   Availability unavailableReason) {

        this.name = name;
        this.description = description;
        this.mode = mode;
        this.enabled = enabled;
        this.unavailableReason = unavailableReason;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Only the restricted IBM chain overrides this to answer true.
     */
    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public com.zendeno.core.base.AgentCapabilities.Mode getMode() {
        return mode;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasExtendedEvents() {
        return false;
    }

    /**
     * Only the JVMTI 1.1, OpenJ9 and Flight Recorder profiles return a constructor-supplied value
     * here.
     */
    @Override
    public boolean isModernJdk() {
        return false;
    }

    @Override
    public boolean isFlightRecorder() {
        return false;
    }

    @Override
    public Availability getUnavailableReason() {
        return unavailableReason;
    }

    /**
     * The name doubles as display text, for example "JDK Flight Recorder" for the Flight Recorder
     * profile.
     */
    @Override
    public String toString() {
        return name;
    }
}
