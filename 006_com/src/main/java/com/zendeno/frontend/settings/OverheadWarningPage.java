/*
 * Estimates the profiling overhead of a FeatureSet and warns about it. A shared cost table maps
 * each recording key to an integer cost. create builds the estimator and calls updateProgress
 * right away. computeProgress reports, for each cost key, whether its option is set, through
 * addSignedEntry. buildWarning separately turns the heavy options into HTML warning text, or null
 * when none apply.
 */
package com.zendeno.frontend.settings;

import com.google.common.collect.Lists;
import com.zendeno.session.ProbeType;
import com.zendeno.settings.FeatureSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverheadWarningPage extends ProgressEstimator {
    /**
     * Built once at class load; it holds the five fixed recording costs plus one entry per
     * ProbeType.
     */
    private static final Map overheadCosts = buildOverheadCosts();
    private static final String cpuOption = "recordCpu";
    private static final String methodStatisticsOption = "recordMethodStatistics";
    private static final String callTracerOption = "recordCallTracer";
    private static final String allocOption = "recordAlloc";
    private static final String monitorsOption = "recordMonitors";
    private static final String probeOption = "recordProbe";

    private final FeatureSet options;

    public static OverheadWarningPage create(FeatureSet options) {
        OverheadWarningPage overheadWarningPage = new OverheadWarningPage(options);
        overheadWarningPage.updateProgress();
        return overheadWarningPage;
    }

    public static String buildWarning(FeatureSet options) {
        if (options == null)
            return null;

        StringBuilder warning = new StringBuilder();

        List recordingTypes = Lists.newArrayList();
        if (options.containsActionKey("methodStatistics"))
            recordingTypes.add("method statistics");
        if (options.containsActionKey("callTracer"))
            recordingTypes.add("call tracer");
        if (options.containsActionKey("monitors"))
            recordingTypes.add("monitor");

        // Names are joined with commas and an "and" before the last one. All three set gives
        // "method statistics, call tracer and monitor", two give "method statistics and monitor",
        // and a single name gets no separator.
        if (!recordingTypes.isEmpty()) {
            warning.append("Enabling <b>");

            for (int i = 0; i < recordingTypes.size(); i++) {
                if (i > 0) {
                    if (i == recordingTypes.size() - 1)
                        warning.append(" and ");
                    else
                        warning.append(", ");
                }
                warning.append((String) recordingTypes.get(i));
            }

            warning.append(" recording</b> at startup is not recommended due to excessive overhead. ");
        }

        if (options.containsActionKey("alloc") && options.containsActionKey("cpu")) {
            warning.append("Recording CPU and allocation call stack data at the same time is not recommended. ");
        }

        // Never returns an empty string: when no option matches, the result is null.
        if (warning.length() > 0)
            return warning.toString();
        else
            return null;
    }

    private static Map buildOverheadCosts() {
        Map overheadCosts = new HashMap();
        overheadCosts.put("recordCpu", new Integer(100));
        overheadCosts.put("recordMethodStatistics", new Integer(100));
        overheadCosts.put("recordCallTracer", new Integer(150));
        overheadCosts.put("recordMonitors", new Integer(500));
        overheadCosts.put("recordAlloc", new Integer(500));

        // Probe cost is 40 times the type weight, truncated to int: weight 1.0 gives 40, and
        // weight 2.5 gives 100.
        for (ProbeType type : ProbeType.values())
            overheadCosts.put("recordProbe" + type.name(), new Integer((int) (100.0 * 0.4D * type.getWeight())));

        return overheadCosts;
    }

    private OverheadWarningPage(FeatureSet options) {
        super(overheadCosts, 30.0D);
        this.options = options;
    }

    @Override
    protected void computeProgress() {
        addSignedEntry(isOptionSet("cpu"), "recordCpu");
        addSignedEntry(isOptionSet("methodStatistics"), "recordMethodStatistics");
        addSignedEntry(isOptionSet("callTracer"), "recordCallTracer");
        addSignedEntry(isOptionSet("monitors"), "recordMonitors");
        addSignedEntry(isOptionSet("alloc"), "recordAlloc");

        // Probe options are looked up by the probe class name, while the cost key uses the enum
        // name.
        for (ProbeType type : ProbeType.values())
            addSignedEntry(isOptionSet(type.getProbeClassName()), "recordProbe" + type.name());
    }

    private boolean isOptionSet(String option) {
        return options.containsActionKey(option);
    }
}
