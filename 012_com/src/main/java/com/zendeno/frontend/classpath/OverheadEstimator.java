/*
 * Estimates how much CPU and memory overhead a profiling session's settings cause, as two integer
 * scores with a low, medium or high label. create wraps optional command-line overrides and runs
 * computeScores, which zeroes both scores, walks the session settings through addWeight and
 * addScaledWeight, then rescales each against a fixed total. Every key has one weight in
 * maxWeights, which feeds the CPU score, and one in minWeights, which feeds the memory score. A
 * Boolean override in the settings map replaces the session value for any key scored through
 * addWeight.
 */
package com.zendeno.frontend.classpath;

import com.zendeno.core.comm.config.AllocationMode;
import com.zendeno.core.comm.config.CallTreeMode;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.core.comm.config.CpuTimeMode;

import java.util.HashMap;
import java.util.Map;

public class OverheadEstimator
{
    /**
     * Weights for cpuScore; a negative weight counts when its setting is off, so startFrozen at
     * -10 adds 10 when the session does not start frozen.
     */
    private static final Map<String, Integer> maxWeights = buildMaxWeights();
    /**
     * Sum of absolute weights minus the two call-tree entries: 1320 - 50 - 300 = 970.
     */
    private static final int maxTotal = totalWeight(maxWeights);

    /**
     * Weights for memoryScore, looked up with the same keys as maxWeights.
     */
    private static final Map<String, Integer> minWeights = buildMinWeights();
    /**
     * Sum of absolute weights minus the two call-tree entries: 1260 - 100 - 200 = 960.
     */
    private static final int minTotal = totalWeight(minWeights);

    /**
     * Also the maxValue for the blocked-monitor threshold and that key's memory weight.
     */
    private static final int percentCap = 100;
    private static final int unitWeight = 10;

    /**
     * Keys for the command-line settings map; any value stored under a key scored by addWeight
     * must be a Boolean.
     */
    public static final String recordCpuKey = "recordCpuOnStartup";
    public static final String recordAllocKey = "recordAllocOnStartup";

    private static final String startFrozenKey = "startFrozen";
    private static final String vmCannotExitKey = "vmCannotExit";

    private static final String callTreeSamplingKey = "callTreeSampling";
    private static final String callTreeDyninstrKey = "callTreeDyninstr";

    private static final String lineNumbersKey = "lineNumbers";

    private static final String monitorBlockedKey = "monitorBlockedThresholdMax";
    private static final String monitorWaitingKey = "monitorWaitingThresholdMax";

    private static final String timeElapsedKey = "timeTypeElapsed";
    private static final String timeEstimatedKey = "timeTypeEstimated";

    private static final String allocNoClassKey = "allocationsMonitorGcNoClassRes";
    private static final String allocClassKey = "allocationsMonitorGcClassRes";

    private static final String disableContentionsKey = "disableMonitorContentions";

    private static final String callStacksMaxKey = "transmissionPeriodCallStacksMax";
    private static final String memoryMaxKey = "transmissionPeriodMemoryMax";

    private static final String annotationJdbcKey = "annotationJdbc";
    private static final String annotationJmsKey = "annotationJms";
    private static final String annotationJndiKey = "annotationJndi";
    private static final String urlSplittingKey = "urlSplitting";

    private static final String componentDetectionKey = "componentDetection";

    private static Map<String, Integer> buildMaxWeights()
    {
        Map<String, Integer> result = new HashMap<String, Integer>();
        result.put(startFrozenKey, -unitWeight);
        result.put(recordCpuKey, 100);
        result.put(recordAllocKey, 200);
        result.put(vmCannotExitKey, unitWeight);
        result.put(callTreeSamplingKey, 50);
        result.put(callTreeDyninstrKey, 300);
        result.put(lineNumbersKey, 20);
        result.put(monitorBlockedKey, 20);
        result.put(monitorWaitingKey, 50);
        result.put(timeElapsedKey, unitWeight);
        result.put(timeEstimatedKey, 20);
        result.put(allocNoClassKey, 100);
        result.put(allocClassKey, 200);
        result.put(disableContentionsKey, -3 * unitWeight);
        result.put(callStacksMaxKey, 100);
        result.put(memoryMaxKey, 50);
        result.put(annotationJdbcKey, unitWeight);
        result.put(annotationJmsKey, unitWeight);
        result.put(annotationJndiKey, unitWeight);
        result.put(urlSplittingKey, unitWeight);
        result.put(componentDetectionKey, unitWeight);
        return result;
    }

    private static Map<String, Integer> buildMinWeights()
    {
        Map<String, Integer> result = new HashMap<String, Integer>();
        result.put(startFrozenKey, 0);
        result.put(recordCpuKey, 100);
        result.put(recordAllocKey, 200);
        result.put(vmCannotExitKey, 2 * unitWeight);
        result.put(callTreeSamplingKey, 100);
        result.put(callTreeDyninstrKey, 200);
        result.put(lineNumbersKey, 2 * unitWeight);
        result.put(monitorBlockedKey, percentCap);
        result.put(monitorWaitingKey, percentCap);
        result.put(timeElapsedKey, unitWeight);
        result.put(timeEstimatedKey, unitWeight);
        result.put(allocNoClassKey, 100);
        result.put(allocClassKey, 200);
        result.put(disableContentionsKey, -3 * unitWeight);
        result.put(callStacksMaxKey, unitWeight);
        result.put(memoryMaxKey, unitWeight);
        result.put(annotationJdbcKey, unitWeight);
        result.put(annotationJmsKey, unitWeight);
        result.put(annotationJndiKey, unitWeight);
        result.put(urlSplittingKey, unitWeight);
        result.put(componentDetectionKey, unitWeight);
        return result;
    }

    private static int totalWeight(Map<String, Integer> weights)
    {
        int result = 0;
        for (Integer weight : weights.values())
        {
            result += Math.abs(weight.intValue());
        }
        // collectSettings adds at most one of the two call-tree weights, and neither is counted in
        // the denominator.
        result -= weights.get(callTreeSamplingKey).intValue();
        result -= weights.get(callTreeDyninstrKey).intValue();
        return result;
    }

    /**
     * cmdLineSettings may be null; getSetting then returns null and no override applies.
     */
    public static OverheadEstimator create(SessionConfig sessionConfig, Map<String, Object> cmdLineSettings)
    {
        OverheadEstimator result = new OverheadEstimator(cmdLineSettings);
        result.computeScores(sessionConfig);
        return result;
    }

    private Map<String, Object> settings;
    private int cpuScore;
    private int memoryScore;

    private OverheadEstimator(Map<String, Object> settings)
    {
        this.settings = settings;
    }

    public int getCpuScore()
    {
        return cpuScore;
    }

    public int getMemoryScore()
    {
        return memoryScore;
    }

    public String getCpuLevel()
    {
        return toLevel(cpuScore);
    }

    public String getMemoryLevel()
    {
        return toLevel(memoryScore);
    }

    /**
     * Up to 33 is low, 34 to 66 medium, anything above high, so a scaled score of 40 reads
     * "medium".
     */
    private String toLevel(int score)
    {
        if (score <= 33)
        {
            return "low";
        }
        if (score <= 66)
        {
            return "medium";
        }
        return "high";
    }

    private void computeScores(SessionConfig sessionConfig)
    {
        cpuScore = 0;
        memoryScore = 0;
        collectSettings(sessionConfig);
        // Multiplies by 80 in float before dividing, then truncates: a raw CPU sum of 485 gives
        // (int)(80 * 485 / 970) = 40.
        cpuScore = (int) (80f * cpuScore / maxTotal);
        memoryScore = (int) (80f * memoryScore / minTotal);
    }

    private void collectSettings(SessionConfig sessionConfig)
    {
        ProfilingSettings bSettings = sessionConfig.getProfilerConfig();
        // general
        addWeight(sessionConfig.isStartFrozen(), startFrozenKey);
        addWeight(sessionConfig.isVmCannotExit(), vmCannotExitKey);
        // CPU
        if (!sessionConfig.isDisableCPUProfiling())
        {
            // Everything in this block counts only when CPU profiling is on; disabling it drops
            // the call-tree, line-number, time-mode and annotation weights.
            CallTreeMode callTreeMode = bSettings.getCallTreeMode();
            if (callTreeMode == CallTreeMode.SAMPLING)
            {
                // addEnabled passes true, yet a Boolean override under the same key can still turn
                // the weight off.
                addEnabled(callTreeSamplingKey);
            }
            else if (callTreeMode == CallTreeMode.DYNAMIC_INSTRUMENTATION)
            {
                addEnabled(callTreeDyninstrKey);
            }
            if (bSettings.isLineNumbers())
            {
                addEnabled(lineNumbersKey);
            }
            CpuTimeMode timeType = bSettings.getTimeMode();
            if (timeType == CpuTimeMode.ELAPSED)
            {
                addEnabled(timeElapsedKey);
            }
            else if (timeType == CpuTimeMode.ESTIMATED)
            {
                addEnabled(timeEstimatedKey);
            }
            // Each annotation flag is queried with its own numeric argument and scored under a
            // separate key.
            addWeight(bSettings.isAnnotationEnabled(-1), annotationJdbcKey);
            addWeight(bSettings.isAnnotationEnabled(-2), annotationJmsKey);
            addWeight(bSettings.isAnnotationEnabled(-3), annotationJndiKey);
            addWeight(bSettings.isAnnotationEnabled(-4), urlSplittingKey);
        }
        // Monitor contentions
        addWeight(sessionConfig.isDisableMonitorContentions(), disableContentionsKey);
        // disableContentions weighs -30 in both tables, so the previous call adds 30 to each score
        // when contentions stay enabled, and the thresholds here add more.
        if (!sessionConfig.isDisableMonitorContentions())
        {
            // Waiting is scaled against 10 and blocked against 100; a waiting threshold of 50
            // gives factor 0.2, adding 10 to CPU and 20 to memory.
            addScaledWeight(bSettings.getMonitorWaitingThreshold(), unitWeight, monitorWaitingKey);
            addScaledWeight(bSettings.getMonitorBlockedThreshold(), percentCap, monitorBlockedKey);
        }
        // Recording on startup and allocation monitoring
        addWeight(bSettings.isRecordAllocOnStartup(), recordAllocKey);
        addWeight(bSettings.isRecordCpuOnStartup(), recordCpuKey);
        // Both comparisons test the same mode, so at most one allocation weight applies.
        addWeight(bSettings.getAllocationMode() == AllocationMode.GC_WITHOUT_CLASS_RESOLUTION, allocNoClassKey);
        addWeight(bSettings.getAllocationMode() == AllocationMode.GC_WITH_CLASS_RESOLUTION, allocClassKey);
        addWeight(bSettings.isComponentDetection(), componentDetectionKey);
        // Transmission periods
        addScaledWeight(sessionConfig.getAutoUpdatePeriodLong(), 1, callStacksMaxKey);
        // Periods are scaled against 1, so any period above 1 shrinks the weight: a long period of
        // 20 adds 100 / 20 = 5 to CPU.
        addScaledWeight(sessionConfig.getAutoUpdatePeriodShort(), 1, memoryMaxKey);
    }

    private void addEnabled(String key)
    {
        addWeight(true, key);
    }

    private void addWeight(boolean selected, String key)
    {
        // The cast requires a Boolean under this key; a present value replaces selected.
        Boolean assignedValue = (Boolean) getSetting(key);
        if (assignedValue != null)
        {
            selected = assignedValue.booleanValue();
        }
        int weight = maxWeights.get(key).intValue();
        // && binds before ||, so the weight counts when positive and selected or negative and
        // unselected; a zero weight never counts.
        if (selected && weight > 0 || !selected && weight < 0)
        {
            cpuScore += Math.abs(weight);
        }
        weight = minWeights.get(key).intValue();
        if (selected && weight > 0 || !selected && weight < 0)
        {
            memoryScore += Math.abs(weight);
        }
    }

    private Object getSetting(String key)
    {
        if (settings == null)
        {
            return null;
        }
        return settings.get(key);
    }

    /**
     * Unlike addWeight, never consults the command-line settings map.
     */
    private void addScaledWeight(int value, int maxValue, String key)
    {
        int cpuWeight = maxWeights.get(key).intValue();
        int memoryWeight = minWeights.get(key).intValue();
        // Values at or below maxValue, including zero and negatives, give factor 1 and the full
        // weight; larger values divide the weight by value / maxValue.
        float factor = 1f / Math.max(1f, (float) value / maxValue);
        // Compound assignment adds in float and narrows back to int, truncating each step, so a
        // contribution of 0.5 leaves the score unchanged.
        cpuScore += factor * cpuWeight;
        memoryScore += factor * memoryWeight;
    }
}
