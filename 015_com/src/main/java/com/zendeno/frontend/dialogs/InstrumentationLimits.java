/*
 * Estimates how many classes the current filters would instrument and which ceiling applies, using
 * the retransformer reachable from a RetransformSource. A null source, or one without a
 * retransformer, yields no package source, a count of zero and the UNLIMITED limit. The Limit type
 * turns a class count into hard or soft exceed checks and into HTML text for dialogs.
 */
package com.zendeno.frontend.dialogs;

import com.zendeno.config.SessionConfig;
import com.zendeno.config.instrumentation.ClassFilterEntry;
import com.zendeno.core.data.RetransformSource;
import com.zendeno.core.protocol.retransform.Retransformer;
import com.zendeno.frontend.dialogs.filter.browser.PackageSource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InstrumentationLimits {

    /**
     * Both values come from system properties with these names, defaulting to 5000 classes and
     * 10000 bytes per class.
     */
    private static final int recommendedMaximum = Integer.getInteger("zendeno.recommendedRetransformationMaximum", 5000);
    private static final int bytesPerClass = Integer.getInteger("zendeno.retransformBytesPerClass", 10000);

    /**
     * A zero maximum makes exceedsLimit false for every count, so this limit can never be
     * exceeded.
     */
    public static final Limit UNLIMITED = new Limit(0, true);

    /**
     * Returns null when no retransformer is available. The anonymous source asks the retransformer
     * for packages and completeness on each call and recomputes the limit through getLimit each
     * time.
     */
    public static PackageSource createPackageSource(RetransformSource retrySource) {
        Retransformer retransformer = findRetransformer(retrySource);
        if (retransformer!=null) {
            return new PackageSource() {

                @Override
                public Iterator<String> getPackages() {
                    return retransformer.getPackages().iterator();
                }

                @Override
                public String getDescription() {
                    return "Packages of loaded classes that can be profiled";
                }

                @Override
                public Limit getLimit() {
                    return InstrumentationLimits.getLimit(retrySource);
                }

                @Override
                public boolean isComplete() {
                    return retransformer.isComplete();
                }
            };
        }

        return null;
    }

    public static long countRetransformClasses(RetransformSource retrySource, SessionConfig session) {
        Retransformer retransformer = findRetransformer(retrySource);
        if (retransformer!=null) {
            Set<Retransformer.ClassFilter> retransformFilters = new HashSet<>();
            // Each class filter entry of the session becomes a retransformer filter with class,
            // method and signature. These filters are counted together with the filter rules and
            // the line-number and component-detection flags.
            for (ClassFilterEntry filterEntry : session.getClassFilterSettings().getEntries())
                retransformFilters.add(new Retransformer.ClassFilter(filterEntry.getClassName(), filterEntry.getMethodName(), filterEntry.getSignature()));
            return retransformer.countClasses(session.getFilterSettings().getRules(), retransformFilters, session.isRecordLineNumbers(), session.isComponentDetection());
        } else
            return 0;
    }

    public static Limit getLimit(RetransformSource source) {
        Retransformer retransformer = findRetransformer(source);
        if (retransformer!=null) {
            // A known free PermGen size gives a hard limit: 50,000,000 free bytes at 10000 bytes
            // per class allow 5000 classes. A size of -1 or lower falls back to the soft
            // recommended maximum.
            if (retransformer.getFreePermGenBytes()>-1) {
                return new Limit(retransformer.getFreePermGenBytes()/bytesPerClass, true);
            } else
                return new Limit(recommendedMaximum, false);
        } else
            return UNLIMITED;
    }

    public static boolean hasRetransformer(RetransformSource retrySource) {
        return findRetransformer(retrySource)!=null;
    }

    public static Retransformer findRetransformer(RetransformSource retrySource) {
        return retrySource==null ? null : retrySource.getRetransformer();
    }

    /**
     * Pairs a class ceiling with a flag saying whether it is hard (limited, derived from PermGen
     * space) or only a recommendation.
     */
    public static class Limit {
        private final long maxClasses;
        private final boolean limited;

        public Limit(long maxClasses, boolean limited) {
            this.maxClasses = maxClasses;
            this.limited = limited;
        }

        public long getMaxClasses() {
            return maxClasses;
        }

        /**
         * Hard and soft exceeding are mutually exclusive, because each check requires the opposite
         * value of the flag.
         */
        public boolean isHardExceeded(long nClasses) {
            return exceedsLimit(nClasses) && limited;
        }

        public boolean isSoftExceeded(long nClasses) {
            return exceedsLimit(nClasses) && !limited;
        }

        public boolean exceedsLimit(long nClasses) {
            return maxClasses>0 && nClasses>maxClasses;
        }

        public String describeExceeded(long nClasses) {
            // Returns an HTML fragment with the count shown in red, or an empty string when the
            // count is within the limit.
            if (isHardExceeded(nClasses)) {
                return "<b>Too many classes are instrumented with the current filter settings</b>. The approximate maximum number of classes that can be " +
                        "instrumented with the remaining PermGen space is <b>" + maxClasses + "</b>. Currently, <b><font color=\"#AA0000\">" +
                        nClasses + "</font></b> classes would be instrumented. ";
            } else if (isSoftExceeded(nClasses)) {
                return "<b>A high number of classes are instrumented with the current filter settings</b>. The recommended maximum number of classes that " +
                        "should be instrumented is <b>" + maxClasses + "</b>. Currently, <b><font color=\"#AA0000\">" +
                        nClasses + "</font></b> classes would be instrumented. ";
            } else
                return "";
        }

        public String describeWithin(long nClasses) {
            // Only hard limits produce this note; soft limits and a zero maximum give an empty
            // string.
            if (maxClasses>0 && nClasses<=maxClasses && limited)
                return " A total of " + nClasses + " classes will be instrumented, " +
                        "this is below the approximate PermGen space limit of " + maxClasses + " classes.";
            else
                return "";
        }

        @Override
        public String toString() {
            return String.valueOf(maxClasses);
        }
    }
}
