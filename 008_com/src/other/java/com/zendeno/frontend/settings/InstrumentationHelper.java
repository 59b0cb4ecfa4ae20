package com.zendeno.frontend.settings;

import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.response.LoadInfo.IgnoredMethod;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterGroup;
import com.zendeno.filter.FilterMode;
import com.zendeno.frontend.filterselection.FilterSource;
import com.zendeno.interception.hook.MethodSignature;
import com.zendeno.model.FilterSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper methods for estimating the classes that are instrumented with the filter settings.
 */
public class InstrumentationHelper {
	
	/**
	 * Divisor of the available PermGen figure; e.g. 50,000,000 gives a limit of 5,000 classes.
	 */
	private static final int CLASS_COUNT_UNIT = 10000;
	
	/**
	 * Creates a {@link FilterSource} that lists the packages of loaded classes.
	 * Returns <code>null</code> if the load info is not available.
	 */
	public static FilterSource createPackageSource(final LoadInfo loadInfo) {
		if (isAvailable(loadInfo)) {
			// The source queries loadInfo on every call rather than taking a snapshot.
			return new FilterSource() {

				@Override
				public Iterator<String> iterator() {
					return loadInfo.getLoadedClasses().iterator();
				}

				@Override
				public String getDescription() {
					return "Packages of loaded classes that can be instrumented";
				}

				@Override
				public long getClassCount() {
					return getClassLimit(loadInfo);
				}

				@Override
				public boolean isVerbose() {
					return loadInfo.isVerbose();
				}
				
			};
		}
		return null;
	}
	
	/**
	 * Estimate the number of classes that will be instrumented with the given filterSettings.
	 * Returns 0 if the loadInfo is <code>null</code> or not available.
	 */
	public static long estimateInstrumentedClasses(LoadInfo loadInfo, FilterSettings filterSettings) {
		// filterSettings must be non-null whenever loadInfo is available.
		if (isAvailable(loadInfo)) {
			List<String> filterPatterns = new ArrayList<String>();
			collectFilterPatterns(filterPatterns, filterSettings.getFilters().getRootFilters());
			Set<IgnoredMethod> ignoredMethods = new HashSet<IgnoredMethod>();			
			for (MethodSignature ms : filterSettings.getIgnoredMethods().getMethodList())
				ignoredMethods.add(new IgnoredMethod(ms.getClassName(), ms.getMethodName(), ms.getSignature()));
			
			return loadInfo.countUnloaded(filterPatterns, ignoredMethods, filterSettings.isLineNumbers(), 
					filterSettings.isComponentDetection());
		}
		return 0;
	}

	/**
	 * The estimated maximum number of instrumented classes.
	 * Returns 0 if the loadInfo is <code>null</code> or not available.
	 */
	public static long getClassLimit(LoadInfo loadInfo) {
		if (isAvailable(loadInfo)) 
			return loadInfo.getAvailablePermGen() / CLASS_COUNT_UNIT;
		return 0;
	}
	
	public static boolean isAvailable(LoadInfo loadInfo) {
		return loadInfo != null && loadInfo.isAvailable();
	}
	
	private static void collectFilterPatterns(List<String> result, List<FilterConfig> filterConfigs) {
		for (FilterConfig filterConfig : filterConfigs) {
			// Groups add no pattern themselves; their leaves are added depth-first. Exclusive
			// filters get a "-" prefix.
			if (filterConfig instanceof FilterGroup)
				collectFilterPatterns(result, ((FilterGroup) filterConfig).getChildren());
			else
				result.add( (filterConfig.getType() == FilterMode.EXCLUSIVE ? "-" : "") + filterConfig.getName());
		}
	}

	/**
	 * Describe how many classes will be instrumented with some context information.
	 */
	public static String describeInstrumentedClasses(long instrumentedClasses, long classLimit) {
		// The leading space lets this be appended to a preceding sentence. It does not compare the
		// counts, so call it only when instrumentedClasses is within classLimit.
		return " A total of " + instrumentedClasses 
				+ " classes will be instrumented, this is below the approximate PermGen space limit of "
				+ classLimit
				+ " classes.";
	}
	
	/**
	 * Returns an HTML fragment, for a component that renders HTML.
	 */
	public static String describeTooManyClasses(long instrumentedClasses, long classLimit) {
		return "<b>Too many classes are instrumented with the current filter settings</b>. " +
			"The approximate maximum number of classes that can be instrumented with the remaining PermGen space " +
			"is <b>" + classLimit + "</b>. Currently, <b><font color=\"#AA0000\">" + instrumentedClasses + "</font></b> classes would be instrumented. ";
	}
}
