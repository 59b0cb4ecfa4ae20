package com.zendeno.frontend.tags;

/**
 * Limits on the number of classes a filter selection may instrument.
 */
public class InstrumentationLimits {

    /**
     * The limits of a package source that knows no maximum: a maximum of 0, never exceeded.
     */
    public static final FilterLimits FILTER_LIMITS = new FilterLimits(0, true);

    /**
     * A maximum of 0 or below means no limit. A hard limit is the most the JVM can take; a soft
     * one is the most that should be retransformed.
     */
    public static class FilterLimits {
        private final long maximum;
        private final boolean hard;

        public FilterLimits(long maximum, boolean hard) {
            this.maximum = maximum;
            this.hard = hard;
        }

        public long getMaximum() {
            return maximum;
        }

        public boolean isExceeded(long nClasses) {
            return maximum > 0 && nClasses > maximum;
        }

        public boolean exceedsMaximum(long nClasses) {
            return isExceeded(nClasses) && hard;
        }

        public boolean exceedsRetransformations(long nClasses) {
            return isExceeded(nClasses) && !hard;
        }
    }
}
