/*
 * Holds the settings for one measured method and gathers its timing samples, keyed by the long
 * value the method's script returns. enter2 and enter3 resolve the script for the caller's class
 * through SplitDispatcher and return its value, or -1 when the script fails. record adds an
 * elapsed time in nanoseconds to the Bucket for that key, under a lock on bucketMap. snapshot
 * turns the buckets into data points, merging keys into ranges when there are too many, and then
 * clears the map, so each snapshot drains what record gathered since the previous one.
 */
package com.zendeno.agent.complexity;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.collections.primitive.DefaultLongKeyedMap;
import com.zendeno.agent.util.collections.primitive.LongIterator;
import com.zendeno.agent.util.collections.primitive.LongKeyedMap;
import com.zendeno.agent.util.collections.primitive.LongMapEntryIterator;
import com.zendeno.api.agent.ScriptContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ComplexityConfiguration {
    private static final boolean DEBUG = Boolean.getBoolean("zendeno.debugComplexity");
    /**
     * Caps the number of distinct keys: once bucketMap holds more than this, new keys are dropped,
     * while keys already present keep accumulating.
     */
    private static final int maxRecording = Integer.getInteger("zendeno.maxComplexityRecording", 100000);
    /**
     * Above this many distinct keys, snapshot merges keys into ranges instead of emitting one
     * point per key.
     */
    private static final int maxDataPoints = Integer.getInteger("zendeno.maxComplexityDataPoints", 750);
    private static final int buckets = Integer.getInteger("zendeno.complexityBuckets", 500);

    /**
     * Fallback given to SplitDispatcher.getScript; its -1 result makes CallFrame.finish skip
     * recording, because only results of zero or more are recorded.
     */
    private static final ComplexityScript NOOP_SCRIPT = new ComplexityScript() {
        public long enter(ScriptContext scriptContext, Class calledFrom, Object target, Object p0, Object p1, Object p2, Object p3, Object p4) {
            return -1;
        }

        public long enter(ScriptContext scriptContext, Class calledFrom, Object target, Object[] params) {
            return -1;
        }
    };

    private final String scriptName;
    private final String className;
    private final String methodName;
    private final String signature;
    /**
     * Caches the script resolved for each class loader; SplitDispatcher.getScript reads and fills
     * it.
     */
    private final Map<ClassLoader, ComplexityScript> scriptCache = new CacheMapBuilder().initialCapacity(16).weakKeys().makeMap();
    /**
     * Maps a script result to the count and summed nanoseconds of the calls that produced it;
     * every access synchronizes on this map.
     */
    private final LongKeyedMap<Bucket> bucketMap = new DefaultLongKeyedMap<Bucket>();

    public ComplexityConfiguration(String scriptName, String className, String methodName, String signature) {
        this.scriptName = scriptName;
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Any Throwable from the script is swallowed (printed only when the debug property is set) and
     * -1 is returned, so a failing script only stops this one call from being measured.
     */
    public long enter2(Class calledFrom, Object target, Object[] params) {
        ComplexityScript script = SplitDispatcher.getScript(calledFrom, scriptCache, scriptName, NOOP_SCRIPT);
        if (script != null) {
            try {
                return script.enter(GlobalScriptContext.getInstance(), calledFrom, target, params);
            }
            catch (Throwable t) {
                if (DEBUG) t.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Same as enter2, for calls whose arguments arrive as up to five separate values instead of an
     * array.
     */
    public long enter3(Class calledFrom, Object target, Object p0, Object p1, Object p2, Object p3, Object p4) {
        ComplexityScript script = SplitDispatcher.getScript(calledFrom, scriptCache, scriptName, NOOP_SCRIPT);
        if (script != null) {
            try {
                return script.enter(GlobalScriptContext.getInstance(), calledFrom, target, p0, p1, p2, p3, p4);
            }
            catch (Throwable t) {
                if (DEBUG) t.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * The timestamp parameter is the script result, not a clock value; two calls record(10, 500)
     * leave one bucket with count 2 and total 1000.
     */
    public void record(long timestamp, long nanoTime) {
        synchronized (bucketMap) {
            Bucket bucket = bucketMap.get(timestamp);
            if (bucket != null) {
                bucket.add(nanoTime);
            }
            else {
                if (bucketMap.size() <= maxRecording) bucketMap.put(timestamp, new Bucket(nanoTime));
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ComplexityConfiguration");
        sb.append("{scriptName='").append(scriptName).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * bucketSize stays 1 when every key gets its own point, and is reported with the points so a
     * reader knows how wide each point is.
     */
    public ComplexityMethodData snapshot() {
        long bucketSize = 1;
        List<ComplexityDataPoint> dataPoints = new ArrayList<ComplexityDataPoint>();
        try {
            synchronized (bucketMap) {
                // With few keys, each key becomes one point, in the map's iteration order.
                if (bucketMap.size() <= maxDataPoints) {
                    LongMapEntryIterator iterator = bucketMap.entryIterator();
                    while (iterator.hasNext()) {
                        iterator.advance();
                        dataPoints.add(new ComplexityDataPoint(iterator.key(), (Bucket) iterator.value()));
                    }
                }
                else {
                    // too many distinct values: merge them into equally sized ranges
                    long minTimestamp = Long.MAX_VALUE;
                    long maxTimestamp = Long.MIN_VALUE;
                    LongIterator keysIterator = bucketMap.keys().iterator();
                    while (keysIterator.hasNext()) {
                        long keyValue = keysIterator.next();
                        minTimestamp = Math.min(minTimestamp, keyValue);
                        maxTimestamp = Math.max(maxTimestamp, keyValue);
                    }
                    // Example: keys spanning 0 to 10000 with 500 buckets give bucketSize 20 and an
                    // array of 10000 / 20 + 1 = 501 slots; a range too small for the bucket count
                    // is raised to size 2.
                    long range = maxTimestamp - minTimestamp;
                    bucketSize = Math.round((double) range / buckets);
                    if (bucketSize < 2) bucketSize = 2;
                    ComplexityDataPoint[] bucketedDataPoints = new ComplexityDataPoint[(int) (range / bucketSize + 1)];
                    LongMapEntryIterator iterator = bucketMap.entryIterator();
                    while (iterator.hasNext()) {
                        iterator.advance();
                        // The index never exceeds range / bucketSize, so it stays inside the
                        // array; with min 0 and size 20, key 45 goes to slot 2, whose point starts
                        // at 40.
                        int keyValue = (int) ((iterator.key() - minTimestamp) / bucketSize);
                        if (bucketedDataPoints[keyValue] == null) bucketedDataPoints[keyValue] = new ComplexityDataPoint(minTimestamp + keyValue * bucketSize);
                        bucketedDataPoints[keyValue].accumulate((Bucket) iterator.value());
                    }
                    // Empty ranges stay null and are skipped, so points come out in ascending
                    // order of range start.
                    for (ComplexityDataPoint point: bucketedDataPoints) {
                        if (point != null) dataPoints.add(point);
                    }
                }
                // Clearing here, inside the lock, means samples recorded after this line go to the
                // next snapshot.
                bucketMap.clear();
            }
        }
        catch (Throwable t) {
            // On failure the points gathered so far are still returned, and the map may be left
            // uncleared.
            t.printStackTrace();
        }
        return new ComplexityMethodData(className, methodName, signature, bucketSize, dataPoints);
    }

    /**
     * count starts at 1 because a Bucket is only created together with its first sample; total is
     * in nanoseconds.
     */
    public static class Bucket {
        int count = 1;
        long total;

        public Bucket(long nanoTime) {
            total = nanoTime;
        }

        public void add(long nanoTime) {
            count++;
            total += nanoTime;
        }
    }
}
