/*
 * Scores the overhead of a RecordingProfile by counting which recordings it enables, each against
 * a fixed weight, and builds warning text for costly combinations. create builds an instance and
 * runs computeScore, which is how OverheadCalculator obtains the recording half of its blended
 * score. describeWarnings is static and does not touch the scoring path.
 */
package com.zendeno.frontend.session;

import com.google.common.collect.Lists;
import com.zendeno.export.RecordingProfile;
import com.zendeno.settings.ProbeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordingOverhead extends WeightedScoreCalculator {

    private static final Map<String, Integer> DEFAULT_WEIGHTS = buildDefaults();
    private static final String RECORD_CPU_KEY = "recordCpu";
    private static final String RECORD_METHOD_STATISTICS_KEY = "recordMethodStatistics";
    private static final String RECORD_CALL_TRACER_KEY = "recordCallTracer";
    private static final String RECORD_ALLOC_KEY = "recordAlloc";
    private static final String RECORD_MONITORS_KEY = "recordMonitors";
    private static final String RECORD_PROBE_KEY = "recordProbe";

    private final RecordingProfile settings;

    public static RecordingOverhead create(RecordingProfile settings) {
        RecordingOverhead overhead = new RecordingOverhead(settings);
        overhead.computeScore();
        return overhead;
    }

    /**
     * Returns null both for a null profile and when no warning applies, so callers test for null
     * rather than for an empty string; the text carries HTML bold tags.
     */
    public static String describeWarnings(RecordingProfile settings) {
        if (settings == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        List<String> heavy = Lists.newArrayList();
        if (settings.isEnabled("methodStatistics")) {
            heavy.add("method statistics");
        }
        if (settings.isEnabled("callTracer")) {
            heavy.add("call tracer");
        }
        if (settings.isEnabled("monitors")) {
            heavy.add("monitor");
        }
        if (!heavy.isEmpty()) {
            result.append("Enabling <b>");
            // Joins the names with commas and puts "and" before the last one: three items give
            // "method statistics, call tracer and monitor", and two give "call tracer and
            // monitor".
            for (int i = 0; i < heavy.size(); i++) {
                if (i > 0) {
                    if (i == heavy.size() - 1) {
                        result.append(" and ");
                    } else {
                        result.append(", ");
                    }
                }
                result.append(heavy.get(i));
            }
            result.append(" recording</b> at startup is not recommended due to excessive overhead. ");
        }

        // Checked independently of the list above, so both sentences can appear together; each
        // ends with a space.
        if (settings.isEnabled("alloc") && settings.isEnabled("cpu")) {
            result.append("Recording CPU and allocation call stack data at the same time is not recommended. ");
        }

        if (result.length() > 0) {
            return result.toString();
        }

        return null;
    }

    private static Map<String, Integer> buildDefaults() {
        Map<String, Integer> result = new HashMap<String, Integer>();

        result.put(RECORD_CPU_KEY, 100);
        result.put(RECORD_METHOD_STATISTICS_KEY, 100);
        result.put(RECORD_CALL_TRACER_KEY, 150);
        result.put(RECORD_MONITORS_KEY, 500);
        result.put(RECORD_ALLOC_KEY, 500);

        for (ProbeType probeType : ProbeType.values()) {
            // Recording probes are weighted at 40 times the probe weight, twice the session
            // factor, and truncated the same way.
            result.put(RECORD_PROBE_KEY + probeType.name(), (int)(40.0 * probeType.getWeight()));
        }

        return result;
    }

    private RecordingOverhead(RecordingProfile settings) {
        super(DEFAULT_WEIGHTS, 30);
        this.settings = settings;
    }


    @Override
    protected void accumulate() {
        addCounted(isEnabled("cpu"), RECORD_CPU_KEY);
        addCounted(isEnabled("methodStatistics"), RECORD_METHOD_STATISTICS_KEY);

        addCounted(isEnabled("callTracer"), RECORD_CALL_TRACER_KEY);
        addCounted(isEnabled("monitors"), RECORD_MONITORS_KEY);
        addCounted(isEnabled("alloc"), RECORD_ALLOC_KEY);

        for (ProbeType probeType : ProbeType.values()) {
            // Looks up the profile entry by getName() but builds the weight key from name(),
            // matching buildDefaults.
            addCounted(isEnabled(probeType.getName()), RECORD_PROBE_KEY + probeType.name());
        }
    }


    /**
     * Requires settings to be non-null; in the shown code OverheadCalculator calls create only
     * when its profile is present.
     */
    private boolean isEnabled(String key) {
        return settings.isEnabled(key);
    }

}
