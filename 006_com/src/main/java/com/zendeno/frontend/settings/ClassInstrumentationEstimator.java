/*
 * Derives filter-related numbers from an agent's LoadInfo for the settings dialogs: a source of
 * loaded class names, the count of classes the current filters would instrument, and a class limit
 * from the available PermGen amount. Each of these checks isAvailable first and returns null or 0
 * when the agent is missing or unavailable. The two describe methods turn the count and the limit
 * into user messages.
 */
package com.zendeno.frontend.settings;

import com.zendeno.core.comm.response.IgnoredMethod;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.frontend.filter.FilterSource;
import com.zendeno.session.Session;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterGroup;
import com.zendeno.a.filter.FilterType;
import com.zendeno.a.methodscript.MethodRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClassInstrumentationEstimator {
    /**
     * Divisor applied to the reported available PermGen amount to get an approximate class limit.
     */
    private static final int CLASS_COUNT_DIVISOR = 10000;

    public static FilterSource createClassSource(LoadInfo agent) {
        if (isAvailable(agent)) {
            return new LoadedPackageSource(agent);
        } else {
            return null;
        }
    }

    public static long estimateClassCount(LoadInfo agent, Session sessionConfig) {
        long result;
        if (isAvailable(agent)) {
            List<String> includes = new ArrayList<String>();
            // Filter groups are flattened into plain name strings, with exclusive filters prefixed
            // by a minus sign, before they are sent to the agent.
            List filters = sessionConfig.getFilters().getEntries();
            collectFilterNames(includes, filters);

            Set ignoredMethods = new HashSet();
            // Each ignored method reference is rebuilt as an IgnoredMethod from its class name,
            // method name and signature.
            for (MethodRef ref : (List<MethodRef>) sessionConfig.getIgnoredMethods().getMethods()) {
                ignoredMethods.add(new IgnoredMethod(ref.getClassName(), ref.getMethodName(), ref.getSignature()));
            }

            result = agent.countRejected(includes, ignoredMethods, sessionConfig.isLineNumbers(), sessionConfig.isComponentDetection());
        } else {
            result = 0;
        }
        return result;
    }

    public static long getPermGenLimit(LoadInfo agent) {
        long result;
        if (isAvailable(agent)) {
            // Integer division, so an available amount of 64,000,000 gives a limit of 6,400, and
            // anything under 10,000 gives 0.
            long divided = agent.getPermGenAvailable() / CLASS_COUNT_DIVISOR;
            result = divided;
        } else {
            result = 0;
        }
        return result;
    }

    public static boolean isAvailable(LoadInfo agent) {
        return agent != null && agent.isAvailable();
    }

    /**
     * Recursive, so nested groups at any depth contribute their leaf filters in list order.
     */
    private static void collectFilterNames(List includes, List filters) {
        for (Iterator it = filters.iterator(); it.hasNext(); ) {
            FilterConfig filter = (FilterConfig) it.next();
            if (filter instanceof FilterGroup)
                collectFilterNames(includes, ((FilterGroup) filter).getFilters());
            else
                includes.add((filter.getType() == FilterType.EXCLUSIVE ? "-" : "") + filter.getName());
        }
    }

    public static String describeInstrumentedCount(long realCount, long classLimit) {
        return " A total of " + realCount + " classes will be instrumented, this is below the approximate PermGen space limit of " + classLimit + " classes.";
    }

    public static String describeTooManyClasses(long realCount, long maxCount) {
        return "<b>Too many classes are instrumented with the current filter settings</b>. The approximate maximum number of classes that can be "
                + "instrumented with the remaining PermGen space is <b>" + maxCount + "</b>. Currently, <b><font color=\"#AA0000\">" + realCount + "</font></b> "
                + "classes would be instrumented. ";
    }
}
