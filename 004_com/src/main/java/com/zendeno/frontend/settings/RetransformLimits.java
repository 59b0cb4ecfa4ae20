/*
 * Works out how many classes retransformation may touch for a profiling restriction, and words the
 * warning or note shown for a given count. Every method first gets the element's LookUtils; a null
 * element or a missing LookUtils means no limit and no estimate. A RetransformLimit pairs a class
 * maximum with a flag that tells whether the maximum comes from the PermGen-based value or from
 * the recommended default, and that flag picks the message.
 */
package com.zendeno.frontend.settings;

import com.zendeno.config.SessionConfig;
import com.zendeno.backend.config.Config;
import com.zendeno.core.config.element.LookUtils;
import com.zendeno.core.config.element.ProfilingRestriction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.filter.content.ContentElement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RetransformLimits {
    /**
     * Read once at class load from system properties, with the defaults used when a property is
     * unset or not a number.
     */
    private static final int recommendedMaximum =
            Integer.getInteger("zendeno.recommendedRetransformationMaximum", 5000);
    private static final int bytesPerClass =
            Integer.getInteger("zendeno.retransformBytesPerClass", 10000);

    /**
     * A maximum of 0 never counts as exceeded, so this limit disables every check.
     */
    public final static RetransformLimit UNLIMITED = new RetransformLimit(0, true);

    /**
     * Returns null when the element has no retransformer. The returned element reads package names
     * and the enabled state from it and recomputes its limit on every getLimit call.
     */
    public static ContentElement createRetransformInfo(ProfilingRestriction element) {
        LookUtils info = getRetransformer(element);
        if (info != null) { 
            return new ContentElement() {
                @Override
                public Iterator<String> iterator() {
                    return info.getPackageNames().iterator();
                }

                @Override
                public String getLabel() {
                    return FrontendMessages.getMessage("packages.of.loaded.classes.profiled.label");
                }

                @Override
                public RetransformLimit getLimit() {
                    return limitFor(element);
                }

                @Override
                public boolean isEnabled() {
                    return info.isEnabled();
                }
            };
        }
        return null;
    }

    /**
     * Turns each filter-table entry into a ClassFilter and passes them, with the session's filters
     * and its line-number and component-detection flags, to the retransformer's class count;
     * without a retransformer the count is 0.
     */
    public static long estimateRetransformCount(ProfilingRestriction element, SessionConfig session) {
        LookUtils info = getRetransformer(element);
        if (info != null) {
            Set<LookUtils.ClassFilter> compactFilters = new HashSet<>();
            for (Config entry : session.getFilterTable().getEntries())
                compactFilters.add(new LookUtils.ClassFilter(entry.getPattern(), entry.isExclusion(), entry.getPackageKind()));
            return info.countClasses(session.getFilters().getItems(), compactFilters, session.isLineNumbers(), session.isComponentDetection());
        } else
            return 0;
    }

    /**
     * Example: a value of 2,000,000 with the default 10,000 bytes per class gives a PermGen-based
     * limit of 200 classes; a value below 10,000 gives 0, which turns the checks off.
     */
    public static RetransformLimit limitFor(ProfilingRestriction element) {
        LookUtils info = getRetransformer(element);
        if (info != null) {
            // a known value yields a limit based on the remaining PermGen space
            if (info.getClassCount() > -1)
                return new RetransformLimit(info.getClassCount() / bytesPerClass, true);
            else
                return new RetransformLimit(recommendedMaximum, false);
        } else
            return UNLIMITED;
    }

    public static boolean hasLimit(ProfilingRestriction element) {
        return getRetransformer(element) != null;
    }

    public static LookUtils getRetransformer(ProfilingRestriction element) {
        return element == null ? null : element.getLookUtils();
    }

    public static class RetransformLimit {
        private final long maxClasses;
        private final boolean permGenBased;

        public RetransformLimit(long maxClasses, boolean permGenBased) {
            this.maxClasses = maxClasses;
            this.permGenBased = permGenBased;
        }

        public long getMaxClasses() {
            return maxClasses;
        }

        /**
         * isPermGenExceeded and isHighCount never both hold, since each needs the opposite
         * permGenBased flag.
         */
        public boolean isPermGenExceeded(long count) {
            return exceedsMaximum(count) && permGenBased;
        }

        public boolean isHighCount(long count) {
            return exceedsMaximum(count) && !permGenBased;
        }

        public boolean exceedsMaximum(long count) {
            // Example: with maxClasses 5000, a count of 5001 exceeds it and 5000 does not.
            return maxClasses > 0 && count > maxClasses;
        }

        public String getLimitWarning(long retransformCount) {
            // For a recommended limit of 5000 and a count of 6000 this returns the high-count
            // message; a count within the limit gets an empty string.
            if (isPermGenExceeded(retransformCount))
                return FrontendMessages.buildHtml("maximum.retransform.permgen.message", "<b>Too many classes are instrumented with the current filter settings</b>. The approximate maximum number of classes that can be instrumented with the remaining PermGen space is <b>{0,comment:class count}</b>. Currently, <b><font color=\"#AA0000\">{1,comment:class count}</font></b> classes would be instrumented.")
                        .format(maxClasses, retransformCount);
            else if (isHighCount(retransformCount))
                return FrontendMessages.buildHtml("maximum.retransform.high.message", "<b>A high number of classes are instrumented with the current filter settings</b>. The recommended maximum number of classes that should be instrumented is <b>{0,comment:class count}</b>. Currently, <b><font color=\"#AA0000\">{1,comment:class count}</font></b> classes would be instrumented.")
                        .format(maxClasses, retransformCount);
            else
                return "";
        }

        public String getLimitInfo(long retransformCount) {
            // Only a PermGen-based limit that the count stays within produces this note; every
            // other case returns an empty string.
            if (maxClasses > 0 && retransformCount <= maxClasses && permGenBased)
                return FrontendMessages.buildHtml("maximum.retransform.message", "A total of {0,comment:class count} classes will be instrumented, this is below the approximate PermGen space limit of {1,comment:class count} classes.").format(retransformCount, maxClasses);
            else
                return "";
        }

        @Override
        public String toString() {
            return String.valueOf(maxClasses);
        }
    }
}
