/*
 * Scores the overhead of a recording's enabled features: CPU, call tracer, monitors, allocations
 * and each probe type add a fixed weight when the recording has that feature. create builds and
 * computes the estimator in one step. describeWarning separately builds user-facing text for
 * feature combinations that are discouraged.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.util.ListUtils;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.recording.Recording;
import com.zendeno.frontend.FrontendMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordingOverheadEstimator extends OverheadEstimator {
    /**
     * Initialized before the key constants below but still sees their values, because they are
     * compile-time constants.
     */
    private final static Map<String, Integer> weights3 = createWeights();
    private static final String cpuKey = "recordCpu";
    private static final String callTracerKey = "recordCallTracer";
    private static final String allocKey = "recordAlloc";
    private static final String monitorsKey = "recordMonitors";
    private final static String probeKey = "recordProbe";

    public static RecordingOverheadEstimator create(Recording recording) {
        RecordingOverheadEstimator estimator = new RecordingOverheadEstimator(recording);
        estimator.compute();
        return estimator;
    }

    /**
     * Returns null for a null recording or when no warning applies. Example: call tracer and
     * monitors both on, together with CPU and allocation, give the startup warning naming both
     * sensors, followed by the CPU-and-allocation sentence, each ending in a space.
     */
    public static String describeWarning(Recording recording) {
        if (recording != null) {
            StringBuilder builder = new StringBuilder();
            List<String> sensors = new ArrayList<>();
            if (recording.hasFeature("callTracer"))
                sensors.add(FrontendMessages.getMessage("recording.performance.call.tracer"));
            if (recording.hasFeature("monitors"))
                sensors.add(FrontendMessages.getMessage("recording.performance.monitor"));
            if (!sensors.isEmpty()) {
                builder.append(FrontendMessages.buildHtml("recording.overhead.startup.warning", "Enabling <b>{0} recording</b> at startup is not recommended due to excessive overhead.")
                        .format(ListUtils.join(sensors, ListUtils.Conjunction.AND)));
                builder.append(" ");
            }
            if (recording.hasFeature("alloc") && recording.hasFeature("cpu"))
                builder.append("Recording CPU and allocation call stack data at the same time is not recommended. ");
            if (builder.length() > 0)
                return builder.toString();
        }
        return null;
    }

    private static Map<String, Integer> createWeights() {
        Map<String, Integer> weights = new HashMap<>();
        weights.put(cpuKey, 100);
        weights.put(callTracerKey, 250);
        weights.put(monitorsKey, 500);
        weights.put(allocKey, 500);
        for (ProbeType probe : ProbeType.values())
            weights.put(probeKey + probe.name(), (int) (40.0 * probe.getWeight()));
        return weights;
    }

    private final Recording recording;

    private RecordingOverheadEstimator(Recording recording) {
        // Offset 30 puts getEstimate on the same curve as the session estimator.
        super(weights3, 30);
        this.recording = recording;
    }

    @Override
    protected void accumulate() {
        // Example: with only CPU and call tracer on, the raw score is 350, normalized as 35000
        // divided by the total of 1350 plus all probe weights.
        addWeight(isEnabled("cpu"), cpuKey);
        addWeight(isEnabled("callTracer"), callTracerKey);
        addWeight(isEnabled("monitors"), monitorsKey);
        addWeight(isEnabled("alloc"), allocKey);
        for (ProbeType probe : ProbeType.values())
            addWeight(isEnabled(probe.getName()), probeKey + probe.name());
    }

    private boolean isEnabled(String key) {
        return recording.hasFeature(key);
    }
}
