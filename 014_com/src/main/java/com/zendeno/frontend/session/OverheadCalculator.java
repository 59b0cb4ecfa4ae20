/*
 * Estimates one profiling overhead score for a session's settings by counting which weighted
 * options are active, then blends that with the cost of the recording profile. buildDefaults fills
 * one weight table shared by all instances, with one entry per ProbeType. accumulate picks the
 * keys that apply to the current ProfileSettings, and computeScore lets the base class score them
 * before mixing in a RecordingOverhead score. Instances come only from create, which runs
 * computeScore before returning, so callers receive a computed score.
 */
package com.zendeno.frontend.session;

import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.core.recording.tree.AllocTreeCollection;
import com.zendeno.export.RecordingProfile;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterType;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.ProfileSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverheadCalculator extends WeightedScoreCalculator {

    /**
     * Static initializers run in textual order, so buildDefaults runs here before the key fields
     * below are assigned; it still sees their values because those fields are compile-time String
     * constants, which Java inlines.
     */
    private static final Map<String, Integer> DEFAULT_WEIGHTS = buildDefaults();

    private static final String SAMPLING_KEY = "sampling";
    private static final String INSTRUMENTATION_KEY = "instrumentation";
    private static final String LINE_NUMBERS_KEY = "lineNumbers";
    private static final String TIME_ELAPSED_KEY = "timeTypeElapsed";
    private static final String TIME_ESTIMATED_KEY = "timeTypeEstimated";
    private static final String ALLOC_GC_NO_CLASS_RES_KEY = "allocationsMonitorGcNoClassRes";
    private static final String ALLOC_GC_CLASS_RES_KEY = "allocationsMonitorGcClassRes";
    private static final String DISABLE_MONITOR_CONTENTIONS_KEY = "disableMonitorContentions";
    private static final String TRANSMISSION_CALL_STACKS_KEY = "transmissionPeriodCallStacksMax";
    private static final String TRANSMISSION_MEMORY_KEY = "transmissionPeriodMemoryMax";
    private static final String COMPONENT_DETECTION_KEY = "componentDetection";
    private static final String EXCLUSIVE_FILTERS_KEY = "exclusiveFilters";
    private static final String RECORD_ALLOC_TIMES_KEY = "recordAllocTimes";
    private static final String PROBE_KEY = "probe";

    /**
     * Session options read by accumulate, which dereferences it without a null check, so it must
     * be non-null.
     */
    private final ProfileSettings sessionConf;
    /**
     * Recording profile; may be null, in which case its share of the blended score is zero.
     */
    private final RecordingProfile settings;

    private static Map<String, Integer> buildDefaults() {
        Map<String, Integer> result = new HashMap<>();

        result.put(SAMPLING_KEY, 50);
        result.put(INSTRUMENTATION_KEY, 500);
        result.put(LINE_NUMBERS_KEY, 20);
        result.put(EXCLUSIVE_FILTERS_KEY, 200);
        result.put(TIME_ELAPSED_KEY, 10);
        result.put(TIME_ESTIMATED_KEY, 50);
        result.put(ALLOC_GC_NO_CLASS_RES_KEY, 100);
        result.put(ALLOC_GC_CLASS_RES_KEY, 200);
        result.put(DISABLE_MONITOR_CONTENTIONS_KEY, 50);
        result.put(TRANSMISSION_CALL_STACKS_KEY, 100);
        result.put(TRANSMISSION_MEMORY_KEY, 50);
        result.put(RECORD_ALLOC_TIMES_KEY, 50);
        result.put(COMPONENT_DETECTION_KEY, 10);

        for (ProbeType probeType : ProbeType.values()) {
            // Probe weights are scaled by 20 and truncated toward zero: a weight of 1.5 gives 30,
            // and a weight of 0.04 gives 0.
            result.put(PROBE_KEY + probeType.name(), (int)(20.0 * probeType.getWeight()));
        }

        return result;
    }

    public static OverheadCalculator create(ProfileSettings sessionConf, RecordingProfile settings) {
        OverheadCalculator calculator = new OverheadCalculator(sessionConf, settings);
        calculator.computeScore();
        return calculator;
    }

    private OverheadCalculator(ProfileSettings sessionConf, RecordingProfile settings) {
        super(DEFAULT_WEIGHTS, 30);
        this.sessionConf = sessionConf;
        this.settings = settings;
    }


    @Override
    protected void computeScore() {
        super.computeScore();

        int recordingScore = 0;
        if (settings != null) {
            recordingScore = RecordingOverhead.create(settings).getScore();
        }

        // A 40/60 blend that truncates fractions: a base of 50 with a recording score of 100 gives
        // (int)(20 + 60) = 80, and without a recording profile a base of 50 becomes 20.
        score = (int)(0.4 * score + 0.6 * recordingScore);
    }

    @Override
    protected void accumulate() {
        // With CPU profiling disabled, no method-recording, line-number, allocation-time, filter,
        // time-type or probe key is counted; only the options after this block contribute.
        if (!sessionConf.isDisableCPUProfiling()) {
            MethodRecordingType instrumentation = sessionConf.getInstrumentationType();
            if (instrumentation == MethodRecordingType.SAMPLING) {
                addCount(SAMPLING_KEY);
            } else if (instrumentation == MethodRecordingType.DYNAMIC_INSTRUMENTATION) {
                addCount(INSTRUMENTATION_KEY);
            }

            if (sessionConf.isLineNumbers()) {
                addCount(LINE_NUMBERS_KEY);
            }

            if (sessionConf.isChronoHeap()) {
                addCount(RECORD_ALLOC_TIMES_KEY);
            }

            List<FilterConfig> filters = sessionConf.getFilters().getFilters();
            // An empty filter list counts the same as a list whose first entry is COMPACT; only
            // the first entry's type is examined.
            if (filters.size() == 0 || filters.get(0).getType() == FilterType.COMPACT) {
                addCount(EXCLUSIVE_FILTERS_KEY);
            }

            TimeType timeType = sessionConf.getTimeType();
            if (timeType == TimeType.ELAPSED) {
                addCount(TIME_ELAPSED_KEY);
            } else if (timeType == TimeType.ESTIMATED_CPU) {
                addCount(TIME_ESTIMATED_KEY);
            }


            for (ProbeType probeType : ProbeType.values()) {
                // The probe key is built from the enum constant name, matching buildDefaults,
                // while the enabled check uses the probe's code.
                addCounted(sessionConf.isProbeEnabled(probeType.getCode()), PROBE_KEY + probeType.name());
            }
        }


        // The key is counted when monitor contentions are not disabled.
        addCounted(!sessionConf.isDisableMonitorContentions(), DISABLE_MONITOR_CONTENTIONS_KEY);

        // LIVE_AND_GCED_WO_CLASS_RES and LIVE_AND_GCED carry separate weights, 100 and 200.
        addCounted(sessionConf.getAllocTreeRecordingType() == AllocTreeCollection.LIVE_AND_GCED_WO_CLASS_RES, ALLOC_GC_NO_CLASS_RES_KEY);

        addCounted(sessionConf.getAllocTreeRecordingType() == AllocTreeCollection.LIVE_AND_GCED, ALLOC_GC_CLASS_RES_KEY);

        addCounted(sessionConf.isComponentDetection(), COMPONENT_DETECTION_KEY);

        // The payload and event caps are passed as amounts with a factor of 1 rather than as
        // on/off flags.
        addWeighted(sessionConf.getPayloadCap(), 1, TRANSMISSION_CALL_STACKS_KEY);

        addWeighted(sessionConf.getEventCap(), 1, TRANSMISSION_MEMORY_KEY);
    }
}
