/*
 * Scores the expected runtime overhead of a set of profiling settings. collectKeys turns each
 * active setting into a string key, and the base class combines the weights of those keys.
 * adjustEstimate then blends that score with the overhead of the startup recording options. Each
 * probe gets its own key, made from the probe prefix and the enum name.
 */
package com.zendeno.frontend.dialogs;

import com.zendeno.config.Probe;
import com.zendeno.config.ProfilingSettings;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.config.filter.FilterType;
import com.zendeno.config.general.ProfileOptions;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.request.TimeType;
import com.zendeno.core.protocol.request.memory.AllocationMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverheadEstimate extends WeightedOverhead {

    /**
     * Initialized before the key constants below. This works because they are compile-time
     * constant strings that the compiler inlines; a key computed at runtime would still be null
     * here.
     */
    private static final Map<String, Integer> WEIGHTS = buildWeights();

    private static final String SAMPLING_KEY = "sampling";
    private static final String ASYNC_SAMPLING_KEY = "asyncSampling";
    private static final String INSTRUMENTATION_KEY = "instrumentation";
    private static final String LINE_NUMBERS_KEY = "lineNumbers";
    private static final String TIME_TYPE_ELAPSED_KEY = "timeTypeElapsed";
    private static final String TIME_TYPE_ESTIMATED_KEY = "timeTypeEstimated";
    private static final String ALLOC_NO_CLASS_RES_KEY = "allocationsMonitorGcNoClassRes";
    private static final String ALLOC_CLASS_RES_KEY = "allocationsMonitorGcClassRes";
    private static final String DISABLE_MONITOR_CONTENTIONS_KEY = "disableMonitorContentions";
    private static final String TRANSMISSION_CALL_STACKS_MAX_KEY = "transmissionPeriodCallStacksMax";
    private static final String TRANSMISSION_MEMORY_MAX_KEY = "transmissionPeriodMemoryMax";
    private static final String COMPONENT_DETECTION_KEY = "componentDetection";
    private static final String EXCLUSIVE_FILTERS_KEY = "exclusiveFilters";
    private static final String RECORD_ALLOC_TIMES_KEY = "recordAllocTimes";

    private static final String PROBE_KEY = "probe";

    private static Map<String, Integer> buildWeights() {
        Map<String, Integer> weights = new HashMap<>();

        weights.put(ASYNC_SAMPLING_KEY, 30);
        weights.put(SAMPLING_KEY, 50);
        weights.put(INSTRUMENTATION_KEY, 500);
        weights.put(LINE_NUMBERS_KEY, 20);
        weights.put(EXCLUSIVE_FILTERS_KEY, 200);

        weights.put(TIME_TYPE_ELAPSED_KEY, 10);
        weights.put(TIME_TYPE_ESTIMATED_KEY, 50);

        weights.put(ALLOC_NO_CLASS_RES_KEY, 100);
        weights.put(ALLOC_CLASS_RES_KEY, 200);
        weights.put(DISABLE_MONITOR_CONTENTIONS_KEY, 50);
        weights.put(TRANSMISSION_CALL_STACKS_MAX_KEY, 100);
        weights.put(TRANSMISSION_MEMORY_MAX_KEY, 50);
        weights.put(RECORD_ALLOC_TIMES_KEY, 50);
        weights.put(COMPONENT_DETECTION_KEY, 10);

        for (Probe probe : Probe.values()) {
            // Probe weights multiply the probe's overhead factor by 20 and truncate, so a factor
            // of 2.5 gives 50.
            weights.put(PROBE_KEY + probe.name(), (int)(20.0 * probe.getOverheadFactor()));
        }

        return weights;
    }

    public static OverheadEstimate create(ProfilingSettings settings, ProfileOptions profileOptions) {
        OverheadEstimate estimate = new OverheadEstimate(settings, profileOptions);
        // The constructor computes nothing, so adjustEstimate must run here, after settings and
        // profile are assigned.
        estimate.adjustEstimate();
        return estimate;
    }


    private final ProfilingSettings settings;
    private final ProfileOptions profile;

    private OverheadEstimate(ProfilingSettings settings, ProfileOptions profile) {
        super(WEIGHTS, 30);
        this.settings = settings;
        this.profile = profile;
    }

    @Override
    protected void adjustEstimate() {
        // The blend below uses overhead as the base adjustEstimate leaves it.
        super.adjustEstimate();
        int recordOverhead = 0;
        // Without profile options the recording part is 0, so a settings score of 50 ends as 20.
        // With a recording score of 100 it ends as 80, truncated to int.
        if (profile != null)
            recordOverhead = RecordingOverhead.create(profile).getOverhead();
        // blend the settings overhead with the startup recording overhead
        overhead = (int)(overhead * 0.4 + recordOverhead * 0.6);
    }

    @Override
    protected void collectKeys() {
        // Sampling mode, line numbers, allocation times, filters, time type and probes count only
        // while CPU profiling is enabled.
        if (!settings.isCpuProfilingDisabled()) {
            MethodCallRecordingType probeMode = settings.getProbeMode();
            if (probeMode == MethodCallRecordingType.SAMPLING)
                addKey(SAMPLING_KEY);
            else if (probeMode == MethodCallRecordingType.INSTRUMENTATION)
                addKey(INSTRUMENTATION_KEY);
            else if (probeMode == MethodCallRecordingType.ASYNC_SAMPLING)
                addKey(ASYNC_SAMPLING_KEY);

            if (settings.isRecordLineNumbers())
                addKey(LINE_NUMBERS_KEY);

            if (settings.isRecordAllocTimes())
                addKey(RECORD_ALLOC_TIMES_KEY);
            
            List<FilterRule> ruleList = settings.getFilterSettings().getRules();
            // An empty rule list, or one whose first rule is compact, adds the exclusive-filters
            // weight.
            if (ruleList.size() == 0 || ruleList.get(0).getType() == FilterType.COMPACT)
                addKey(EXCLUSIVE_FILTERS_KEY);

            TimeType timeType = settings.getTimeType();
            if (timeType == TimeType.ELAPSED)
                addKey(TIME_TYPE_ELAPSED_KEY);
            else if (timeType == TimeType.ESTIMATED_CPU)
                addKey(TIME_TYPE_ESTIMATED_KEY);

            for (Probe probe : Probe.values()) {
                addKeyIf(settings.isProbeEnabled(probe.getId()), PROBE_KEY + probe.name());
            }
        }

        // This key is added while monitor contention recording is not disabled.
        addKeyIf(!settings.isMonitorContentionsDisabled(), DISABLE_MONITOR_CONTENTIONS_KEY);
        // The two allocation modes exclude each other, so at most one of these two keys is added.
        addKeyIf(settings.getAllocationMode() == AllocationMode.LIVE_AND_GCED_WO_CLASS_RES, ALLOC_NO_CLASS_RES_KEY);
        addKeyIf(settings.getAllocationMode() == AllocationMode.LIVE_AND_GCED, ALLOC_CLASS_RES_KEY);
        addKeyIf(settings.isComponentDetection(), COMPONENT_DETECTION_KEY);

        addKeyForValue(settings.getCallStackTransmissionPeriod(), 1, TRANSMISSION_CALL_STACKS_MAX_KEY);
        addKeyForValue(settings.getMemoryTransmissionPeriod(), 1, TRANSMISSION_MEMORY_MAX_KEY);
    }
}
