/*
 * Describes what each kind of agent back end supports, as fixed answers to the AgentCapabilities
 * queries. The abstract base holds the display name, short description, collection mode and
 * availability flag, and answers false for local variables and allocation tracking. Each nested
 * class fixes the remaining answers, and subclasses inherit from their parent and override only
 * where they differ. createDefaultCapabilities picks the JVMTI 1.1 variant with an UNKNOWN
 * collection mode, available and without local variables.
 */
package com.zendeno.core.communication;

import com.zendeno.core.config.AgentCapabilities;

/** A default implementation of agent capabilities. */
public abstract class AbstractCapabilities implements AgentCapabilities {
    /**
     * Returned by isAvailable; every public constructor takes it from the caller except Flight
     * Recorder's, which always passes true.
     */
    private final boolean usable;
    /**
     * Returned by toString, while shortName is returned by getDescription.
     */
    private final String displayName;
    private final String shortName;
    /**
     * Reported by getCollectionMode; every public constructor sets it to FALSE except JVMTI 1.1's,
     * which takes it from the caller.
     */
    private Tristate collectionMode;

    /**
     * JVMTI 1.0 back end: bytecode instrumentation and native method prefixes are its only
     * positive answers, and every other query answers false.
     */
    public static class Jvmti10Capabilities extends AbstractCapabilities {
        public Jvmti10Capabilities(boolean usable) {
            super("JVMTI 1.0 (Java 1.5)", "Java 1.5", Tristate.FALSE, usable);
        }

        /**
         * Lets JVMTI 1.1 reuse the 1.0 answers under its own names and with a caller-chosen
         * collection mode.
         */
        protected Jvmti10Capabilities(String displayName, String shortName, Tristate collectionMode, boolean usable) {
            super(displayName, shortName, collectionMode, usable);
        }

        @Override
        public boolean supportsRetransformation() {
            return false;
        }

        @Override
        public boolean supportsClassEvents() {
            return false;
        }

        @Override
        public boolean supportsFieldAccess() {
            return false;
        }

        @Override
        public boolean supportsMonitors() {
            return false;
        }

        @Override
        public boolean supportsThreads() {
            return false;
        }

        @Override
        public boolean supportsHeapSampling() {
            return false;
        }

        @Override
        public boolean supportsBytecodeInstrumentation() {
            return true;
        }

        @Override
        public boolean supportsNativeMethodPrefix() {
            return true;
        }

        @Override
        public boolean supportsObjectSize() {
            return false;
        }

        @Override
        public boolean supportsSuspend() {
            return false;
        }
    }

    /**
     * Turns on retransformation, class events, field access, threads, heap sampling and object
     * size over the 1.0 answers; monitors and suspend stay false from the parent.
     */
    public static class Jvmti11Capabilities extends Jvmti10Capabilities {
        /**
         * Decides supportsLocalVariables; all other 1.1 answers are fixed.
         */
        private final boolean retransformationAllowed;

        public Jvmti11Capabilities(Tristate collectionMode, boolean usable, boolean retransformationAllowed) {
            super("JVMTI 1.1 (Java 1.6 and higher)", "JVMTI", collectionMode, usable);
            this.retransformationAllowed = retransformationAllowed;
        }

        @Override
        public boolean supportsRetransformation() {
            return true;
        }

        @Override
        public boolean supportsClassEvents() {
            return true;
        }

        @Override
        public boolean supportsFieldAccess() {
            return true;
        }

        @Override
        public boolean supportsThreads() {
            return true;
        }

        @Override
        public boolean supportsHeapSampling() {
            return true;
        }

        @Override
        public boolean supportsLocalVariables() {
            return retransformationAllowed;
        }

        @Override
        public boolean supportsObjectSize() {
            return true;
        }
    }

    /**
     * Restricted JVMTI: class events, monitors, threads and heap sampling are supported, while
     * retransformation, field access, instrumentation, native prefixes, object size and suspend
     * are not.
     */
    public static class RestrictedJvmtiCapabilities extends AbstractCapabilities {
        public RestrictedJvmtiCapabilities(boolean usable) {
            super("Restricted JVMTI 1.1 (IBM Java 1.6 and 1.7)", "IBM 1.7 and 1.8 JVMs", Tristate.FALSE, usable);
        }

        /**
         * Used by the IBM subclasses, which therefore always get a FALSE collection mode.
         */
        protected RestrictedJvmtiCapabilities(String displayName, String shortName, boolean usable) {
            super(displayName, shortName, Tristate.FALSE, usable);
        }

        @Override
        public boolean supportsRetransformation() {
            return false;
        }

        @Override
        public boolean supportsClassEvents() {
            return true;
        }

        @Override
        public boolean supportsFieldAccess() {
            return false;
        }

        @Override
        public boolean supportsMonitors() {
            return true;
        }

        @Override
        public boolean supportsThreads() {
            return true;
        }

        @Override
        public boolean supportsBytecodeInstrumentation() {
            return false;
        }

        @Override
        public boolean supportsNativeMethodPrefix() {
            return false;
        }

        @Override
        public boolean supportsHeapSampling() {
            return true;
        }

        @Override
        public boolean supportsObjectSize() {
            return false;
        }

        @Override
        public boolean supportsSuspend() {
            return false;
        }
    }

    /**
     * Adds field access, bytecode instrumentation and native method prefixes to the restricted
     * set.
     */
    public static class RestrictedIbmCapabilities extends RestrictedJvmtiCapabilities {
        public RestrictedIbmCapabilities(boolean usable) {
            super("Restricted JVMTI 1.1 (IBM Java 1.8)", "IBM JVMs", usable);
        }

        protected RestrictedIbmCapabilities(String displayName, String shortName, boolean usable) {
            super(displayName, shortName, usable);
        }

        @Override
        public boolean supportsFieldAccess() {
            return true;
        }

        @Override
        public boolean supportsBytecodeInstrumentation() {
            return true;
        }

        @Override
        public boolean supportsNativeMethodPrefix() {
            return true;
        }
    }

    /**
     * Shares its parent's names and differs from it only by supporting suspend.
     */
    public static class RestrictedIbm18Capabilities extends RestrictedIbmCapabilities {
        public RestrictedIbm18Capabilities(boolean usable) {
            super("Restricted JVMTI 1.1 (IBM Java 1.8)", "IBM JVMs", usable);
        }

        @Override
        public boolean supportsSuspend() {
            return true;
        }
    }

    /**
     * Flight Recorder back end, always available: only native method prefixes and allocation
     * tracking are reported as supported.
     */
    public static class FlightRecorderCapabilities extends AbstractCapabilities {
        public FlightRecorderCapabilities() {
            super("JDK Flight Recorder", "Flight Recorder", Tristate.FALSE, true);
        }

        @Override
        public boolean supportsRetransformation() {
            return false;
        }

        @Override
        public boolean supportsClassEvents() {
            return false;
        }

        @Override
        public boolean supportsFieldAccess() {
            return false;
        }

        @Override
        public boolean supportsMonitors() {
            return false;
        }

        @Override
        public boolean supportsThreads() {
            return false;
        }

        @Override
        public boolean supportsHeapSampling() {
            return false;
        }

        @Override
        public boolean supportsBytecodeInstrumentation() {
            return false;
        }

        @Override
        public boolean supportsNativeMethodPrefix() {
            return true;
        }

        @Override
        public boolean supportsObjectSize() {
            return false;
        }

        @Override
        public boolean supportsSuspend() {
            return false;
        }

        @Override
        public boolean supportsAllocationTracking() {
            return true;
        }
    }

    /**
     * Package-private, so only classes in this package, such as the nested ones, can call it.
     */
    AbstractCapabilities(String displayName, String shortName, Tristate collectionMode, boolean usable) {
        this.displayName = displayName;
        this.shortName = shortName;
        this.collectionMode = collectionMode;
        this.usable = usable;
    }

    public static AbstractCapabilities createDefaultCapabilities() {
        return new Jvmti11Capabilities(Tristate.UNKNOWN, true, false);
    }

    @Override
    public String getDescription() {
        return shortName;
    }

    @Override
    public Tristate getCollectionMode() {
        return collectionMode;
    }

    @Override
    public boolean isAvailable() {
        return usable;
    }

    /**
     * These defaults apply to every subclass; only JVMTI 1.1 overrides local variables, and only
     * Flight Recorder overrides allocation tracking.
     */
    @Override
    public boolean supportsLocalVariables() {
        return false;
    }

    @Override
    public boolean supportsAllocationTracking() {
        return false;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
