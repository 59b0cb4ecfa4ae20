/*
 * Turns project settings into CPU and memory overhead scores for display. create builds an
 * instance and runs computeScores, which zeroes both scores, lets addSettingScores add per-setting
 * weights from two static maps, and then scales each raw sum by 80 over its map's total. Boolean
 * settings can be overridden through the optional settings map, whose entries replace the values
 * read from the project settings. The scaled scores map to low, medium or high by fixed
 * thresholds.
 */
package com.zendeno.frontend.settings;

import com.zendeno.core.comm.config.AllocStrategy;
import com.zendeno.core.comm.config.InstrumentationType;
import com.zendeno.core.comm.config.TimeType;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterMode;
import com.zendeno.model.ProbeType;
import com.zendeno.model.ProjectSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Heuristic model of the CPU and memory overhead of the current profiling settings.
 * Each setting contributes a fixed weight to a CPU score and to a memory score.
 */
public class OverheadEstimator {
	/**
	 * Each total is computed after its map because static fields initialize in source order;
	 * swapping the lines would pass null to computeTotalWeight.
	 */
	private static final Map<String, Integer> cpuWeights = createCpuWeights();
	private static final int cpuTotal = computeTotalWeight(cpuWeights);

	private static final Map<String, Integer> memoryWeights = createMemoryWeights();
	private static final int memoryTotal = computeTotalWeight(memoryWeights);

	// setting keys that are processed in addSettingScores
	public static final String RECORD_CPU_ON_STARTUP = "recordCpuOnStartup";
	public static final String RECORD_ALLOC_ON_STARTUP = "recordAllocOnStartup";
	/**
	 * Each key must exist in both weight maps, because addWeight and addScaledWeight unbox the
	 * looked-up weight and throw NullPointerException on a missing key.
	 */
	private static final String VM_CANNOT_EXIT = "vmCannotExit";
	private static final String SAMPLING = "sampling";
	private static final String INSTRUMENTATION = "instrumentation";
	private static final String LINE_NUMBERS = "lineNumbers";
	private static final String TIME_TYPE_ELAPSED = "timeTypeElapsed";
	private static final String TIME_TYPE_ESTIMATED = "timeTypeEstimated";
	private static final String ALLOC_MONITOR_GC_NO_CLASS_RES = "allocationsMonitorGcNoClassRes";
	private static final String ALLOC_MONITOR_GC_CLASS_RES = "allocationsMonitorGcClassRes";
	private static final String DISABLE_MONITOR_CONTENTIONS = "disableMonitorContentions";
	private static final String TRANSMISSION_CALL_STACKS_MAX = "transmissionPeriodCallStacksMax";
	private static final String TRANSMISSION_MEMORY_MAX = "transmissionPeriodMemoryMax";
	private static final String PROBE_PREFIX = "probe";
	private static final String COMPONENT_DETECTION = "componentDetection";
	private static final String EXCLUSIVE_FILTERS = "exclusiveFilters";
	private static final String RECORD_ALLOC_TIMES = "recordAllocTimes";

	/**
	 * Optional overrides, may be null; a value for any key that reaches addWeight must be a
	 * Boolean or the cast fails.
	 */
	private Map<String, Object> settings;
	/**
	 * Holds the raw weight sum during addSettingScores and the scaled value afterwards.
	 */
	private int cpuScore;
	private int memoryScore;

	private static Map<String, Integer> createCpuWeights() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		result.put(RECORD_CPU_ON_STARTUP, 100);
		result.put(RECORD_ALLOC_ON_STARTUP, 200);
		result.put(VM_CANNOT_EXIT, 10);
		result.put(SAMPLING, 50);
		result.put(INSTRUMENTATION, 500);
		result.put(LINE_NUMBERS, 20);
		result.put(EXCLUSIVE_FILTERS, 200);
		result.put(TIME_TYPE_ELAPSED, 10);
		result.put(TIME_TYPE_ESTIMATED, 20);
		result.put(ALLOC_MONITOR_GC_NO_CLASS_RES, 100);
		result.put(ALLOC_MONITOR_GC_CLASS_RES, 200);
		// A negative weight counts when the setting is off: its absolute value is added if
		// contention monitoring is not disabled.
		result.put(DISABLE_MONITOR_CONTENTIONS, -30);
		result.put(TRANSMISSION_CALL_STACKS_MAX, 100);
		result.put(TRANSMISSION_MEMORY_MAX, 50);
		result.put(RECORD_ALLOC_TIMES, 10);
		// One entry per probe type, keyed by prefix plus enum name, so both totals grow with the
		// number of probe types.
		for (ProbeType probeType : ProbeType.values())
			result.put(PROBE_PREFIX + probeType.name(), 20);
		result.put(COMPONENT_DETECTION, 20);
		return result;
	}

	private static Map<String, Integer> createMemoryWeights() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		result.put(RECORD_CPU_ON_STARTUP, 100);
		result.put(RECORD_ALLOC_ON_STARTUP, 200);
		result.put(VM_CANNOT_EXIT, 20);
		result.put(SAMPLING, 100);
		result.put(INSTRUMENTATION, 300);
		result.put(LINE_NUMBERS, 20);
		result.put(EXCLUSIVE_FILTERS, 200);
		result.put(TIME_TYPE_ELAPSED, 10);
		result.put(TIME_TYPE_ESTIMATED, 10);
		result.put(ALLOC_MONITOR_GC_NO_CLASS_RES, 100);
		result.put(ALLOC_MONITOR_GC_CLASS_RES, 200);
		result.put(DISABLE_MONITOR_CONTENTIONS, -30);
		result.put(TRANSMISSION_CALL_STACKS_MAX, 10);
		result.put(TRANSMISSION_MEMORY_MAX, 10);
		result.put(RECORD_ALLOC_TIMES, 30);
		for (ProbeType probeType : ProbeType.values())
			result.put(PROBE_PREFIX + probeType.name(), 10);
		result.put(COMPONENT_DETECTION, 10);
		return result;
	}

	private static int computeTotalWeight(Map<String, Integer> weights) {
		int result = 0;
		for (int weight : weights.values()) {
			// Absolute values, so the negative contention weight still widens the range.
			result += Math.abs(weight);
		}
		// undo the additions for the most significant values
		result -= weights.get(SAMPLING);
		// Neither the sampling nor the instrumentation weight is in the total, so with either one
		// active the raw sum can exceed the total and the scaled score can exceed 80.
		result -= weights.get(INSTRUMENTATION);
		return result;
	}

	/**
	 * Create an estimator.
	 * @param settings  base settings that cannot be derived from the given
	 * 					project settings. These settings take precedence.
	 */
	public static OverheadEstimator create(ProjectSettings filterSettings, Map<String, Object> settings) {
		// The constructor is private and create scores the instance before returning it, so
		// callers never see unscored values.
		OverheadEstimator result = new OverheadEstimator(settings);
		result.computeScores(filterSettings);
		return result;
	}

	private OverheadEstimator(Map<String, Object> settings) {
		this.settings = settings;
	}

	public int getCpuScore() {
		return cpuScore;
	}

	public int getMemoryScore() {
		return memoryScore;
	}

	public String getCpuLevel() {
		return toLevelName(cpuScore);
	}

	public String getMemoryLevel() {
		return toLevelName(memoryScore);
	}

	private String toLevelName(int score) {
		// Scaled 33 reads "low", 34 to 66 "medium", 67 and above "high".
		if (score <= 33)
			return "low";
		if (score <= 66)
			return "medium";
		return "high";
	}

	private void computeScores(ProjectSettings filterSettings) {
		cpuScore = 0;
		memoryScore = 0;
		addSettingScores(filterSettings);
		// The 80f makes the division fractional before the cast truncates; a raw 535 against a
		// total of 1070 gives 40, which reads "medium".
		cpuScore = (int) (80f * cpuScore / cpuTotal);
		memoryScore = (int) (80f * memoryScore / memoryTotal);
	}

	private void addSettingScores(ProjectSettings filterSettings) {
		addWeight(filterSettings.isVmCannotExit(), VM_CANNOT_EXIT);
		// With CPU profiling disabled, none of the sampling, instrumentation, line number,
		// allocation time, filter, time type or probe weights are added.
		if (!filterSettings.isDisableCPUProfiling()) {
			InstrumentationType instrumentationType = filterSettings.getInstrumentationType();
			if (instrumentationType == InstrumentationType.SAMPLING)
				addAlways(SAMPLING);
			else if (instrumentationType == InstrumentationType.DYNAMIC_INSTRUMENTATION)
				addAlways(INSTRUMENTATION);
			if (filterSettings.isLineNumbers())
				addAlways(LINE_NUMBERS);
			if (filterSettings.isChronoHeap())
				addAlways(RECORD_ALLOC_TIMES);
			List<FilterConfig> rootFilters = filterSettings.getFilters().getRootFilters();
			// An empty filter list, or one whose first root filter is exclusive, scores as
			// exclusive filtering.
			if (rootFilters.size() == 0 || rootFilters.get(0).getType() == FilterMode.EXCLUSIVE)
				addAlways(EXCLUSIVE_FILTERS);
			TimeType timeType = filterSettings.getTimeType();
			if (timeType == TimeType.ELAPSED)
				addAlways(TIME_TYPE_ELAPSED);
			else if (timeType == TimeType.ESTIMATED_CPU)
				addAlways(TIME_TYPE_ESTIMATED);
			for (ProbeType probeType : ProbeType.values())
				addWeight(filterSettings.isProbeEnabled(probeType.getCode()), PROBE_PREFIX + probeType.name());
		}
		// The remaining weights apply even when CPU profiling is disabled.
		addWeight(filterSettings.isDisableMonitorContentions(), DISABLE_MONITOR_CONTENTIONS);
		addWeight(filterSettings.isRecordAllocOnStartup(), RECORD_ALLOC_ON_STARTUP);
		addWeight(filterSettings.isRecordCPUOnStartup(), RECORD_CPU_ON_STARTUP);
		// Both tests read the same strategy, so without overrides at most one of the two
		// allocation weights is added.
		addWeight(filterSettings.getAllocTreeRecordingType() == AllocStrategy.LIVE_AND_GCED_WO_CLASS_RES,
				ALLOC_MONITOR_GC_NO_CLASS_RES);
		addWeight(filterSettings.getAllocTreeRecordingType() == AllocStrategy.LIVE_AND_GCED,
				ALLOC_MONITOR_GC_CLASS_RES);
		addWeight(filterSettings.isComponentDetection(), COMPONENT_DETECTION);
		// Update periods are not overridable; with limit 1, periods of 0 or 1 keep the full
		// weight.
		addScaledWeight(filterSettings.getAutoUpdatePeriodLong(), 1, TRANSMISSION_CALL_STACKS_MAX);
		addScaledWeight(filterSettings.getAutoUpdatePeriodShort(), 1, TRANSMISSION_MEMORY_MAX);
	}

	/**
	 * Still goes through overrides, so an override of false suppresses an "always" weight.
	 */
	private void addAlways(String settingName) {
		addWeight(true, settingName);
	}

	private void addWeight(boolean isSet, String settingName) {
		Object override = getOverride(settingName);
		// The override replaces the project value outright, and can also turn a true setting off.
		if (override != null)
			isSet = (Boolean) override;

		int weight = cpuWeights.get(settingName);
		if (isSet && weight > 0)
			cpuScore += weight;
		else if (!isSet && weight < 0)
			cpuScore += -weight;

		weight = memoryWeights.get(settingName);
		if (isSet && weight > 0)
			memoryScore += weight;
		else if (!isSet && weight < 0)
			memoryScore += -weight;
	}

	private Object getOverride(String settingName) {
		if (settings == null)
			return null;
		return settings.get(settingName);
	}

	private void addScaledWeight(int value, int limit, String settingName) {
		int weight = cpuWeights.get(settingName);
		int weight2 = memoryWeights.get(settingName);
		// The factor is 1 divided by value over limit, floored at 1; period 4 with limit 1 gives
		// 0.25, adding 25 of the 100 CPU weight.
		float factor = 1f / Math.max(1, 1f * value / limit);
		// Compound assignment to an int truncates the sum, so period 3 adds 33 of 100 rather than
		// 33.3.
		cpuScore += factor * weight;
		memoryScore += factor * weight2;
	}

}
