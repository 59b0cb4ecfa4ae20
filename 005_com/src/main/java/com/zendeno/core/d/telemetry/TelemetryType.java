/*
 * Lists the telemetry kinds, each with a display name, key code, feed classes and feed name, and
 * creates the data feed object for a kind. createFeed asks selectFeedClass for a class and then
 * calls that class's ModelListener constructor by reflection. selectFeedClass returns the tracker
 * class for flight recordings that have one, and the feature class otherwise. defaultTypes gives
 * the seven standard kinds, and getAllTypes and getValues expose every constant for NamedEnum.
 */
package com.zendeno.core.d.telemetry;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.ModelListener;

/**
 * Telemetry kinds. Each one is built by reflection from its feature class, or from its tracker
 * class when the data comes from a flight recording.
 */
public enum TelemetryType implements NamedEnum {
    HEAP_STATISTICS(CoreMessages.getString("telemetry.type.memory"), "heap", MemoryStatistics.class, "TelemetryHeap"),
    OBJECT_STATISTICS(CoreMessages.getString("telemetry.type.object.statistics"), "recordedObjects", ObjectStatistics.class, "TelemetryObjects"),
    RECORDED_THROUGHPUT(CoreMessages.getString("telemetry.type.recorded.throughput"), "recordedThroughput", ThroughputSeries.class, ThroughputStatistics.class, "TelemetryThroughput"),
    CLASS_STATISTICS(CoreMessages.getString("telemetry.type.class.statistics"), "classes", ClassStatsSeries.class, ClassStatistics.class, "TelemetryClasses"),
    THREAD_STATISTICS(CoreMessages.getString("telemetry.type.thread.statistics"), "threads", ThreadStatistics2.class, ThreadStatistics.class, "TelemetryThreads"),
    GC_STATISTICS(CoreMessages.getString("telemetry.type.gc.statistics"), "gc", GcPoolSeries.class, "TelemetryGC"),
    CPU_LOAD(CoreMessages.getString("telemetry.type.cpu.load"), "cpu", CpuLoadSeries.class, "TelemetryCPU"),
    /**
     * With no feature or tracker class, createFeed throws UnsupportedOperationException for this
     * kind. Its feed name is null as well.
     */
    CUSTOM_TELEMETRY(CoreMessages.getString("telemetry.type.custom.telemetry"), "custom", null, null),
    /**
     * All three tracker kinds use ClassTrackerSeries and differ only in code, display name and
     * feed name.
     */
    CLASS_TRACKER(CoreMessages.getString("telemetry.type.class.tracker"), "classTracker", ClassTrackerSeries.class, "ClassTracker"),
    PROBE_TRACKER(CoreMessages.getString("telemetry.type.probe.tracker"), "probeTracker", ClassTrackerSeries.class, "ProbeTracker"),
    PROBE_TELEMETRY(CoreMessages.getString("telemetry.type.probe.telemetry"), "probeTelemetry", ClassTrackerSeries.class, "ProbeTelemetry");

    private final String displayName;
    private final String code;
    private final Class<? extends MetricSeries> featureClass;
    private final Class<? extends MetricSeries> trackerClass;
    private final String feedName;

    public static TelemetryType[] defaultTypes() {
        // The custom and tracker kinds are left out of the defaults.
        return new TelemetryType[]{HEAP_STATISTICS, OBJECT_STATISTICS, RECORDED_THROUGHPUT, CLASS_STATISTICS, THREAD_STATISTICS,
            GC_STATISTICS, CPU_LOAD};
    }

    TelemetryType(String s, String code, Class<? extends MetricSeries> featureClass, String feedName) {
        // This form leaves trackerClass null, so the feature class is used even for a flight
        // recording. HEAP_STATISTICS, for example, always creates MemoryStatistics.
        this(s, code, featureClass, null, feedName);
    }

    TelemetryType(String displayName, String code, Class<? extends MetricSeries> featureClass, Class<? extends MetricSeries> trackerClass, String feedName) {
        this.code = code;
        this.displayName = displayName;
        this.featureClass = featureClass;
        this.trackerClass = trackerClass;
        this.feedName = feedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFeedName() {
        return feedName;
    }

    /**
     * Every feed class must have a public constructor that takes a single ModelListener. Reflection
     * failures, and exceptions thrown by that constructor, are rethrown wrapped in a
     * RuntimeException.
     */
    public MetricSeries createFeed(ModelListener metaProvider) {
        Class<? extends MetricSeries> feedClass = selectFeedClass(metaProvider);
        // A null class here means neither the tracker nor the feature class applies.
        if (feedClass == null) {
            throw new UnsupportedOperationException("Cannot create data feed for telemetry type " + name());
        }
        try {
            // For THREAD_STATISTICS this builds ThreadStatistics when the session is a flight
            // recording and ThreadStatistics2 otherwise.
            return feedClass.getConstructor(ModelListener.class).newInstance(metaProvider);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Class<? extends MetricSeries> selectFeedClass(ModelListener metaProvider) {
        // The tracker class wins only when both conditions hold. A flight recording with no tracker
        // class still falls back to the feature class.
        if (metaProvider.getCapabilityInfo().isFlightRecorder() && trackerClass != null) {
            return trackerClass;
        }
        return featureClass;
    }

    public boolean isHistorical() {
        // Only these two kinds count as historical.
        return this == OBJECT_STATISTICS || this == RECORDED_THROUGHPUT;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public boolean isSupported(int typeCode) {
        return true;
    }

    @Override
    public String getKey() {
        return code;
    }

    public TelemetryType[] getAllTypes() {
        // values() returns a new array on each call, so changing the result does not affect the
        // enum.
        return values();
    }

    @Override
    public Enum[] getValues() {
        return getAllTypes();
    }
}
