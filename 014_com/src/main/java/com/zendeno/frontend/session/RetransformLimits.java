/*
 * Decides how many classes may be retransformed for profiling and estimates how many the current
 * filter settings would change. limitFor turns a LoadInfo into a RetransformLimit: a hard limit
 * derived from available PermGen when that figure is non-negative, otherwise a soft recommended
 * maximum. RetransformLimit then compares a class count against the limit and builds warning or
 * summary text. packageSource and estimateClassCount supply the loaded-class list and the count
 * for that comparison, and every entry point treats a null or unavailable LoadInfo as inactive.
 */
package com.zendeno.frontend.session;

import com.zendeno.settings.SessionConfig;
import com.zendeno.core.snapshot.LoadInfo;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.frontend.selection.SelectionSource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RetransformLimits {

    /**
     * Both tunables come from system properties, read once at class initialization, so later
     * property changes have no effect; the defaults are 5000 and 10000.
     */
    private static final int recommendedMaximum = Integer.getInteger("zendeno.recommendedRetransformationMaximum", 5000);
    private static final int bytesPerClass = Integer.getInteger("zendeno.retransformBytesPerClass", 10000);

    public static SelectionSource packageSource(final LoadInfo info) {
        if (!isActive(info)) {
            return null;
        }

        // Iterates the loaded class names, and getLimit recomputes the limit through limitFor on
        // each call instead of caching it.
        return new SelectionSource() {
            @Override
            public Iterator<String> getEntries() {
                return info.getLoadedClasses().iterator();
            }

            @Override
            public String getDescription() {
                return "Packages of loaded classes that can be profiled";
            }

            @Override
            public RetransformLimit getLimit() {
                return RetransformLimits.limitFor(info);
            }

            @Override
            public boolean isPackageSelectable() {
                return info.isExtendedFilter();
            }
        };
    }


    public static long estimateClassCount(LoadInfo info, SessionConfig sessionConf) {
        if (!isActive(info)) {
            return 0;
        }

        // Converts the session's ignored-method signatures into the LoadInfo form that
        // countChanged takes.
        Set<LoadInfo.IgnoredMethod> ignoredSet = new HashSet<>();
        for (MethodSignature signature : sessionConf.getIgnoredMethods().getSignatures()) {
            ignoredSet.add(new LoadInfo.IgnoredMethod(signature.getClassName(), signature.getMethodName(), signature.getSignature()));
        }

        return info.countChanged(sessionConf.getFilters().getFilterConfigs(), ignoredSet, sessionConf.isLineNumbers(),
                sessionConf.isComponentDetection());
    }


    public static class RetransformLimit {
        private final long maxClasses;
        private final boolean hardLimit;

        public RetransformLimit(long maxClasses, boolean hardLimit) {
            this.maxClasses = maxClasses;
            this.hardLimit = hardLimit;
        }

        public long getMaxClasses() {
            return maxClasses;
        }

        /**
         * When exceeds holds, exactly one of the hard and soft checks is true, chosen by
         * hardLimit.
         */
        public boolean isHardExceeded(long instrumentedClasses) {
            return exceeds(instrumentedClasses) && hardLimit;
        }

        public boolean isSoftExceeded(long instrumentedClasses) {
            return exceeds(instrumentedClasses) && !hardLimit;
        }

        public boolean exceeds(long instrumentedClasses) {
            // A maxClasses of zero or less turns the check off entirely, so DEFAULT_LIMIT never
            // reports an excess.
            return maxClasses > 0 && instrumentedClasses > maxClasses;
        }

        public String describeWarning(long instrumentedClasses) {
            if (isHardExceeded(instrumentedClasses)) {
                return "<b>Too many classes are instrumented with the current filter settings</b>. " +
                        "The approximate maximum number of classes that can be instrumented with the remaining PermGen space is <b>" + maxClasses + "</b>. " +
                        "Currently, <b><font color=\"#AA0000\">" + instrumentedClasses + "</font></b> classes would be instrumented. ";
            }
            if (isSoftExceeded(instrumentedClasses)) {
                return "<b>A high number of classes are instrumented with the current filter settings</b>. " +
                        "The recommended maximum number of classes that should be instrumented is <b>" + maxClasses + "</b>. " +
                        "Currently, <b><font color=\"#AA0000\">" + instrumentedClasses + "</font></b> classes would be instrumented. ";
            }

            return "";
        }

        public String describeSummary(long instrumentedClasses) {
            // Only a positive hard limit that is not exceeded gets a summary; soft limits always
            // yield an empty string.
            if (maxClasses > 0 && instrumentedClasses <= maxClasses && hardLimit) {
                return " A total of " + instrumentedClasses + " classes will be instrumented, this is below the " +
                        "approximate PermGen space limit of " + maxClasses + " classes.";
            }
            return "";
        }

        @Override
        public String toString() {
            return String.valueOf(maxClasses);
        }
    }

    public static RetransformLimit limitFor(LoadInfo info) {
        if (!isActive(info)) {
            return DEFAULT_LIMIT;
        }

        // Any negative value selects the soft recommended maximum.
        if (info.getAvailablePermGen() > -1) {
            // Integer division: 50,000,000 bytes at 10,000 bytes per class gives a hard limit of
            // 5,000, while fewer than 10,000 bytes gives 0, which turns the check off.
            return new RetransformLimit(info.getAvailablePermGen() / bytesPerClass, true);
        } else {
            return new RetransformLimit(recommendedMaximum, false);
        }

    }

    /**
     * Returned when no active LoadInfo exists; with 0 classes it never counts as exceeded.
     */
    public static final RetransformLimit DEFAULT_LIMIT = new RetransformLimit(0, true);

    public static boolean isActive(LoadInfo info) {
        return info != null && info.isAvailable();
    }

}
