/*
 * Scores how much overhead a profiling configuration adds. computeProgress adds the weight of each
 * costly setting that is on, ProgressEstimator turns the sum into a percentage of the total
 * weight, and updateProgress blends that with the progress of an OverheadWarningPage built from
 * the feature set. estimate builds an estimator and runs the computation once, so getProgress and
 * getEstimatedOverhead are ready on return.
 */
package com.zendeno.frontend.settings;

import com.zendeno.core.comm.command.AllocTreeCollection;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.session.ProbeType;
import com.zendeno.session.ProfileConfig;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterType;
import com.zendeno.settings.FeatureSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilingOverheadEstimator extends ProgressEstimator {
    /**
     * Initialized before the key constants below, which works because they are compile-time
     * constant strings whose values do not depend on declaration order.
     */
    private static final Map DEFAULT_WEIGHTS = buildDefaultWeights();

    private static final String KEY_VM_CANNOT_EXIT = "vmCannotExit";
    private static final String KEY_SAMPLING = "sampling";
    private static final String KEY_INSTRUMENTATION = "instrumentation";
    private static final String KEY_LINE_NUMBERS = "lineNumbers";
    private static final String KEY_TIME_TYPE_ELAPSED = "timeTypeElapsed";
    private static final String KEY_TIME_TYPE_ESTIMATED = "timeTypeEstimated";
    private static final String KEY_ALLOC_MONITOR_GC_NO_CLASS_RES = "allocationsMonitorGcNoClassRes";
    private static final String KEY_ALLOC_MONITOR_GC_CLASS_RES = "allocationsMonitorGcClassRes";
    private static final String KEY_DISABLE_MONITOR_CONTENTIONS = "disableMonitorContentions";
    private static final String KEY_TRANSMISSION_CALL_STACKS_MAX = "transmissionPeriodCallStacksMax";
    private static final String KEY_TRANSMISSION_MEMORY_MAX = "transmissionPeriodMemoryMax";
    private static final String KEY_COMPONENT_DETECTION = "componentDetection";
    private static final String KEY_EXCLUSIVE_FILTERS = "exclusiveFilters";
    private static final String KEY_RECORD_ALLOC_TIMES = "recordAllocTimes";
    private static final String KEY_PROBE = "probe";

    private final ProfileConfig vm;
    private final FeatureSet loader;

    public static ProfilingOverheadEstimator estimate(ProfileConfig vm, FeatureSet loader) {
        ProfilingOverheadEstimator estimator = new ProfilingOverheadEstimator(vm, loader);
        estimator.updateProgress();
        return estimator;
    }

    private ProfilingOverheadEstimator(ProfileConfig vm, FeatureSet loader) {
        // An offset of 30 shapes the logarithmic overhead curve in ProgressEstimator.
        super(DEFAULT_WEIGHTS, 30d);
        this.vm = vm;
        this.loader = loader;
    }

    @Override
    protected void updateProgress() {
        super.updateProgress();

        int extraProgress = 0;
        // Without a feature set, the blend below uses 0 for the warning page progress.
        if (loader != null)
            extraProgress = OverheadWarningPage.create(loader).getProgress();

        // Weighted 40 to 60, so own progress 50 and warning page progress 20 give 0.4*50 + 0.6*20
        // = 32.
        this.progress = (int) (0.4 * this.progress + 0.6 * extraProgress);
    }

    @Override
    protected void computeProgress() {
        addSignedEntry(vm.isVmCannotExit(), KEY_VM_CANNOT_EXIT);
        // With CPU profiling disabled, none of the recording type, line number, array allocation,
        // filter, time type or probe weights are counted.
        if (!vm.isDisableCpuProfiling()) {
            RecordingType profileType = vm.getInstrumentationType();
            if (profileType == RecordingType.SAMPLING)
                addEntry(KEY_SAMPLING);
            else if (profileType == RecordingType.DYNAMIC_INSTRUMENTATION)
                addEntry(KEY_INSTRUMENTATION);
            if (vm.isLineNumbers())
                addEntry(KEY_LINE_NUMBERS);
            if (vm.isRecordArrayAlloc())
                addEntry(KEY_RECORD_ALLOC_TIMES);
            List filters = vm.getFilters().getEntries();
            // No filters at all, or a list that starts with an exclusive filter, counts as the
            // costly exclusive filter case worth 200.
            if (filters.size() == 0 || ((FilterConfig) filters.get(0)).getType() == FilterType.EXCLUSIVE)
                addEntry(KEY_EXCLUSIVE_FILTERS);
            TimeType timeType = vm.getTimeType();
            if (timeType == TimeType.ELAPSED)
                addEntry(KEY_TIME_TYPE_ELAPSED);
            else if (timeType == TimeType.ESTIMATED_CPU)
                addEntry(KEY_TIME_TYPE_ESTIMATED);
            // Each probe type has its own key, the probe prefix plus the enum constant name,
            // matching the keys built in buildDefaultWeights.
            for (ProbeType probeType : ProbeType.values()) {
                addSignedEntry(vm.isProbeEnabled(probeType.getId()), KEY_PROBE + probeType.name());
            }
        }
        addSignedEntry(!vm.isDisableMonitorContentions(), KEY_DISABLE_MONITOR_CONTENTIONS);
        addSignedEntry(vm.getAllocTreeRecordingType() == AllocTreeCollection.LIVE_AND_GCED_WO_CLASS_RES, KEY_ALLOC_MONITOR_GC_NO_CLASS_RES);
        addSignedEntry(vm.getAllocTreeRecordingType() == AllocTreeCollection.LIVE_AND_GCED, KEY_ALLOC_MONITOR_GC_CLASS_RES);

        addSignedEntry(vm.isComponentDetection(), KEY_COMPONENT_DETECTION);

        // Longer update periods lower the cost. A long period of 5 gives a scale of 1/5, so its
        // weight of 100 adds 20, while periods of 1 or less add the full weight.
        addScaledEntry(vm.getAutoUpdatePeriodLong(), 1, KEY_TRANSMISSION_CALL_STACKS_MAX);
        addScaledEntry(vm.getAutoUpdatePeriodShort(), 1, KEY_TRANSMISSION_MEMORY_MAX);
    }

    /**
     * Every key that the compute step passes must be present here, because a missing key fails
     * when its weight is unboxed. Probe weights are 20 times each probe type's own weight,
     * truncated to an int.
     */
    private static Map buildDefaultWeights() {
        Map probeWeights = new HashMap();
        probeWeights.put(KEY_VM_CANNOT_EXIT, new Integer(10));
        probeWeights.put(KEY_SAMPLING, new Integer(50));
        probeWeights.put(KEY_INSTRUMENTATION, new Integer(500));
        probeWeights.put(KEY_LINE_NUMBERS, new Integer(20));
        probeWeights.put(KEY_EXCLUSIVE_FILTERS, new Integer(200));
        probeWeights.put(KEY_TIME_TYPE_ELAPSED, new Integer(10));
        probeWeights.put(KEY_TIME_TYPE_ESTIMATED, new Integer(50));
        probeWeights.put(KEY_ALLOC_MONITOR_GC_NO_CLASS_RES, new Integer(100));
        probeWeights.put(KEY_ALLOC_MONITOR_GC_CLASS_RES, new Integer(200));
        probeWeights.put(KEY_DISABLE_MONITOR_CONTENTIONS, new Integer(50));
        probeWeights.put(KEY_TRANSMISSION_CALL_STACKS_MAX, new Integer(100));
        probeWeights.put(KEY_TRANSMISSION_MEMORY_MAX, new Integer(50));
        probeWeights.put(KEY_RECORD_ALLOC_TIMES, new Integer(50));
        probeWeights.put(KEY_COMPONENT_DETECTION, new Integer(10));

        for (ProbeType probeType : ProbeType.values()) {
            probeWeights.put(KEY_PROBE + probeType.name(), new Integer((int) (20 * probeType.getWeight())));
        }

        return probeWeights;
    }
}
