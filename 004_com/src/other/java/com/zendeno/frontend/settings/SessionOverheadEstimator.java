/*
 * Estimates profiling overhead from session settings: the profiling mode, line numbers, allocation
 * times, filters, time type, probes, monitor contentions, allocation mode, component detection and
 * call-stack and memory maxima each add a weight. compute normalizes that score and then blends it
 * with the recording's score, and the result drives getEstimate. The key constants tie accumulate
 * to the weights built by createWeights, so a new setting needs both.
 */
package com.zendeno.frontend.settings;

import com.zendeno.backend.ProbeType;
import com.zendeno.backend.ProfilingConfig;
import com.zendeno.backend.filter.FilterEntry;
import com.zendeno.backend.filter.PackageKind;
import com.zendeno.backend.recording.Recording;
import com.zendeno.core.config.profiling.ProfilingMode;
import com.zendeno.core.config.profiling.TimeType;
import com.zendeno.core.config.profiling.allocation.AllocationMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionOverheadEstimator extends OverheadEstimator {
    private final static Map<String, Integer> weights2 = createWeights();
    private static final String samplingKey = "sampling";
    private static final String asyncSamplingKey = "asyncSampling";
    private static final String instrumentationKey = "instrumentation";
    private static final String lineNumbersKey = "lineNumbers";
    private static final String timeTypeElapsedKey = "timeTypeElapsed";
    private static final String timeTypeEstimatedKey = "timeTypeEstimated";
    private static final String allocGcNoClassResKey = "allocationsMonitorGcNoClassRes";
    private static final String allocGcClassResKey = "allocationsMonitorGcClassRes";
    private static final String disableMonitorContentionsKey = "disableMonitorContentions";
    private static final String callStacksMaxKey = "transmissionPeriodCallStacksMax";
    private static final String memoryMaxKey = "transmissionPeriodMemoryMax";
    private static final String componentDetectionKey = "componentDetection";
    private static final String exclusiveFiltersKey = "exclusiveFilters";
    private static final String recordAllocTimesKey = "recordAllocTimes";
    private final static String probeKey = "probe";

    /**
     * The three mode weights and both time-type weights all go into the total although at most one
     * of each can apply, so even the heaviest settings stay below 100.
     */
    private static Map<String, Integer> createWeights() {
        Map<String, Integer> weights = new HashMap<>();
        weights.put(asyncSamplingKey, 30);
        weights.put(samplingKey, 50);
        weights.put(instrumentationKey, 500);
        weights.put(lineNumbersKey, 20);
        weights.put(exclusiveFiltersKey, 200);
        weights.put(timeTypeElapsedKey, 10);
        weights.put(timeTypeEstimatedKey, 50);
        weights.put(allocGcNoClassResKey, 100);
        weights.put(allocGcClassResKey, 200);
        weights.put(disableMonitorContentionsKey, 50);
        weights.put(callStacksMaxKey, 100);
        weights.put(memoryMaxKey, 50);
        weights.put(recordAllocTimesKey, 50);
        weights.put(componentDetectionKey, 10);
        for (ProbeType probe : ProbeType.values())
            weights.put(probeKey + probe.name(), (int) (20.0 * probe.getWeight()));
        return weights;        
    }

    public static SessionOverheadEstimator create(ProfilingConfig sessionConfig, Recording recording) {
        SessionOverheadEstimator estimator = new SessionOverheadEstimator(sessionConfig, recording);
        estimator.compute();
        return estimator;
    }
    
    private final ProfilingConfig session;
    private final Recording recording;

    private SessionOverheadEstimator(ProfilingConfig session, Recording recording) {
        super(weights2, 30);
        this.session = session;
        this.recording = recording;
    }

    @Override
    protected void compute() {
        // super.compute leaves the normalized session score; the recording adds its normalized
        // score, not its estimate.
        super.compute();
        int comp2;
        // Example: a session score of 50 and a recording score of 20 give 0.4×50 + 0.6×20 = 32;
        // without a recording the result is 40 percent of the session score.
        if (recording != null) {
            comp2 = RecordingOverheadEstimator.create(recording).getScore();
        } else {
            comp2 = 0;
        }
        // blend the session settings score with the recording score
        this.score = (int) (0.4 * this.score + 0.6 * comp2);
    }

    @Override
    protected void accumulate() {
        // Passive sessions skip the mode, line-number, allocation-time, filter, time-type and
        // probe weights; the weights after this block always apply.
        if (!session.isPassive()) {
            ProfilingMode mode = session.getProfilingMode();
            // At most one mode weight is added, and any other mode adds none.
            if (mode == ProfilingMode.SAMPLING)
                addWeight(samplingKey);
            else if (mode == ProfilingMode.INSTRUMENTATION)
                addWeight(instrumentationKey);
            else if (mode == ProfilingMode.ASYNC_SAMPLING)
                addWeight(asyncSamplingKey);

            if (session.isLineNumbers())
                addWeight(lineNumbersKey);

            if (session.isRecordAllocTimes())
                addWeight(recordAllocTimesKey);
    
            List<FilterEntry> filters = session.getFilters().getItems();
            // An empty filter list, or one whose first entry is COMPACT, counts as the
            // exclusive-filter case.
            if (filters.size() == 0 || filters.get(0).getPackageKind() == PackageKind.COMPACT)
                addWeight(exclusiveFiltersKey);
    
            TimeType timeType = session.getTimeType();
            if (timeType == TimeType.ELAPSED)
                addWeight(timeTypeElapsedKey);
            else if (timeType == TimeType.ESTIMATED_CPU)
                addWeight(timeTypeEstimatedKey);

            for (ProbeType probeType : ProbeType.values())
                addWeight(session.isProbeEnabled(probeType.getId()), probeKey + probeType.name());
        }

        // This weight counts when contention monitoring is off.
        addWeight(!session.isMonitorContentions(), disableMonitorContentionsKey);

        // Only the allocation mode that matches adds its weight; other modes add neither.
        addWeight(session.getAllocationMode() == AllocationMode.LIVE_AND_GCED_WO_CLASS_RES, allocGcNoClassResKey);
        addWeight(session.getAllocationMode() == AllocationMode.LIVE_AND_GCED, allocGcClassResKey);

        addWeight(session.isComponentDetection(), componentDetectionKey);
    
        // With base 1, a value of 0 or 1 adds the full weight and a value of 4 adds a quarter,
        // such as 25 of the 100 for call stacks.
        addScaledWeight(session.getCallStacksMax(), 1, callStacksMaxKey);
        addScaledWeight(session.getMemoryMax(), 1, memoryMaxKey);
    }
}
