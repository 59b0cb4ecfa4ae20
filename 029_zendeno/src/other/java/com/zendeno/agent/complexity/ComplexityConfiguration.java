/*
 * Holds the settings for one intercepted method and the timings collected for it. On each call,
 * invokeScriptArgs or invokeScript runs the configured script to get a start value, where -1 means
 * there is none. record adds the measured duration to the accumulator filed under that start
 * value, and snapshot turns the collected samples into data points and empties them. record and
 * snapshot both synchronize on samples, because different threads share it.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.e.h.aa;
import com.zendeno.agent.e.h.aq;
import com.zendeno.agent.e.h.y;
import com.zendeno.agent.e.i.ai;
import com.zendeno.agent.scripts.ComplexityScript;

import java.util.ArrayList;
import java.util.List;

class ComplexityConfiguration {
    private static final boolean debugEnabled = Boolean.getBoolean("zendeno.debugComplexity");

    /**
     * These limits are read from system properties when the class loads and fall back to the
     * defaults shown. maxRecordings caps how many new start values are kept, maxDataPoints decides
     * when snapshot switches to buckets, and bucketCount is the target number of buckets.
     */
    private static final int maxRecordings = Integer.getInteger("zendeno.maxComplexityRecording", 100000);
    private static final int maxDataPoints = Integer.getInteger("zendeno.maxComplexityDataPoints", 750);
    private static final int bucketCount = Integer.getInteger("zendeno.complexityBuckets", 500);

    private final String scriptName;
    private final int probeIndex;
    private final String className;
    private final String methodName;
    private final String signature;

    private final aa<SampleAccumulator> samples = new aa<SampleAccumulator>();

    public ComplexityConfiguration(String scriptName, int probeIndex, String className, String methodName, String signature) {
        this.scriptName = scriptName;
        this.probeIndex = probeIndex;
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public String getSignature() {
        return this.signature;
    }

    /**
     * The script is looked up by name and probe index on every call. A missing script, or any
     * throwable it raises, yields -1, which ActiveCall.finish treats as a call not to record; the
     * throwable is printed only when the debug property is set.
     */
    public long invokeScriptArgs(Class cls, ComplexityManager.ScriptLookup scriptLookup, Object thiz, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        ComplexityScript script = scriptLookup.findScript(scriptName, probeIndex);
        if (script != null) {
            try {
                return script.enter(DefaultScriptContext.getInstance(), cls, thiz, arg0, arg1, arg2, arg3, arg4);
            } catch (Throwable t) {
                if (debugEnabled) {
                    t.printStackTrace();
                }
            }
        }
        return -1;
    }

    public long invokeScript(Class cls, ComplexityManager.ScriptLookup scriptLookup, Object thiz, Object[] args) {
        ComplexityScript script = scriptLookup.findScript(scriptName, probeIndex);
        if (script != null) {
            try {
                return script.enter(DefaultScriptContext.getInstance(), cls, thiz, args);
            } catch (Throwable t) {
                if (debugEnabled) {
                    t.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * A start value that has been seen before is merged into its existing accumulator. A new value
     * gets an accumulator only while the size is at most maxRecordings, so with the default
     * further new values are dropped while known ones keep counting.
     */
    public void record(long begin, long duration) {
        SampleAccumulator sampleAccumulator;
        synchronized(samples) {
            sampleAccumulator = samples.get(begin);
            if (sampleAccumulator != null) {
                sampleAccumulator.addSample(duration);
            } else if (samples.size() <= maxRecordings) {
                samples.put(begin, new SampleAccumulator(duration));
            }
        }
    }

    @Override
    public String toString() {
        return "ComplexityConfiguration{" +
                "scriptName='" + scriptName + '\'' +
                '}';
    }

    public ComplexitySnapshot snapshot() {
        long step = 1;
        List<DataPoint> points = new ArrayList<DataPoint>();
        try {
            synchronized(samples) {
                // At or below maxDataPoints (750 by default), each entry becomes its own point
                // with step 1; above that, entries are merged into buckets of equal width.
                if (samples.size() <= maxDataPoints) {
                    ai it = samples.c().a();
                    while (it.hasNext()) {
                        y.a entry = (y.a) it.next();
                        points.add(new DataPoint(entry.a(), (SampleAccumulator) entry.getValue()));
                    }
                } else {
                    long minX = Long.MAX_VALUE;
                    long maxX = Long.MIN_VALUE;
                    // compute minimum and maximum
                    for (aq i = samples.a().iterator_2(); i.hasNext();) {
                        long x = i.nextLong();
                        minX = Math.min(x, minX);
                        maxX = Math.max(x, maxX);
                    }

                    // build buckets
                    long range = maxX - minX;
                    // The bucket width is the range divided by bucketCount, then rounded. For
                    // example, a minimum of 0, a maximum of 10000 and 500 buckets give step 20 and
                    // 501 slots, and a start value of 35 lands in slot 1, whose point starts at
                    // 20. A range of 600 would round to 1 and is raised to 2.
                    step = Math.round((double)range / bucketCount);
                    if (step < 2) {
                        // don't make it too small
                        step = 2;
                    }
                    DataPoint[] buckets = new DataPoint[(int)(range / step + 1)];
                    ai it = samples.c().a();
                    while (it.hasNext()) {
                        y.a entry = (y.a) it.next();
                        long x = entry.a();
                        int idx = (int)((x - minX) / step);
                        if (buckets[idx] == null) {
                            buckets[idx] = new DataPoint(minX + idx * step);
                        }
                        buckets[idx].add((SampleAccumulator) entry.getValue());
                    }

                    // buckets -> points
                    for (DataPoint p: buckets) {
                        if (p != null) {
                            points.add(p);
                        }
                    }
                }
                // clear map before we capture more data
                samples.clear();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A snapshot is returned even after a failure, carrying the step and whatever points were
        // collected before it. On success the samples were cleared, so the next snapshot covers
        // only later calls.
        return new ComplexitySnapshot(className, methodName, signature, step, points);
    }

    /**
     * Keeps the count and the nanosecond total for one start value; sampleCount starts at 1
     * because the constructor already holds the first sample.
     */
    public static class SampleAccumulator {
        int sampleCount = 1;
        long totalNanos;

        public SampleAccumulator(long nanos) {
            this.totalNanos = nanos;
        }

        public void addSample(long nanos) {
            sampleCount++;
            totalNanos += nanos;
        }
    }
}
