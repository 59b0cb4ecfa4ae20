/*
 * Lists the telemetry kinds, each with a display label, a tag and up to two DataFeed classes.
 * newInstance picks the alternate class when the settings ask for alternate feeds and one exists,
 * and otherwise the primary class. It then builds the feed reflectively through a public
 * constructor that takes a ProfileContext. defaultTypes returns a fresh array of seven kinds.
 */
package com.zendeno.core.model.telemetry;

import com.zendeno.core.model.ProfileContext;

import java.lang.reflect.Constructor;

public enum TrackerType {
    HEAP_STATISTICS("Memory", HeapFeed.class, "TelemetryHeap"),
    OBJECT_STATISTICS("Recorded Objects", ObjectFeed.class, "TelemetryObjects"),
    RECORDED_THROUGHPUT("Recorded Throughput", ThroughputFeed.class, TelemetryContext.class, "TelemetryThroughput"),
    CLASS_STATISTICS("Classes", ClassFeed.class, ClassHistoryFeed.class, "TelemetryClasses"),
    THREAD_STATISTICS("Threads", ThreadFeed.class, ThreadHistoryFeed.class, "TelemetryThreads"),
    GC_STATISTICS("GC Activity", GcFeed.class, "TelemetryGC"),
    CPU_LOAD("CPU Load", CpuFeed.class, "TelemetryCPU"),
    /**
     * This kind has neither a feed class nor a tag, so newInstance throws
     * UnsupportedOperationException for it.
     */
    CUSTOM_TELEMETRY("Custom Telemetry", null, null),
    CLASS_TRACKER("Class Tracker", TrackerFeed.class, "ClassTracker"),
    PROBE_TRACKER("Probe Tracker", TrackerFeed.class, "ProbeTracker"),
    PROBE_TELEMETRY("Probe Telemetry", TrackerFeed.class, "ProbeTelemetry");

    private String label;
    private Class<? extends DataFeed> feedClass;
    private Class<? extends DataFeed> alternateFeedClass;
    private String tag;

    public static TrackerType[] defaultTypes() {
        return new TrackerType[] {
                HEAP_STATISTICS,
                OBJECT_STATISTICS,
                RECORDED_THROUGHPUT,
                CLASS_STATISTICS,
                THREAD_STATISTICS,
                GC_STATISTICS,
                CPU_LOAD,
        };
    }

    TrackerType(String label, Class<? extends DataFeed> feedClass, String tag) {
        this(label, feedClass, null, tag);
    }

    TrackerType(String label, Class<? extends DataFeed> feedClass, Class<? extends DataFeed> alternateFeedClass, String tag) {
        this.label = label;
        this.feedClass = feedClass;
        this.alternateFeedClass = alternateFeedClass;
        this.tag = tag;
    }

    public String getLabel() {
        return label;
    }

    public String getTag() {
        return tag;
    }

    public DataFeed newInstance(ProfileContext profileContext) {
        Class<? extends DataFeed> feedClassToUse = selectFeedClass(profileContext);
        // name() is used because toString returns the label.
        if (feedClassToUse == null)
            throw new UnsupportedOperationException("Cannot create data feed for telemetry type " + name());
        try {
            Constructor<? extends DataFeed> constructor =
                    feedClassToUse.getConstructor(ProfileContext.class);
            return constructor.newInstance(profileContext);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Class<? extends DataFeed> selectFeedClass(ProfileContext profileContext) {
        // A kind without an alternate class uses its primary class even when alternate feeds are
        // requested.
        return (profileContext.getSettings().useAlternateFeeds() && alternateFeedClass != null) ? alternateFeedClass : feedClass;
    }

    public boolean isRecordingType() {
        // Only these two kinds count as recording types.
        return this == OBJECT_STATISTICS || this == RECORDED_THROUGHPUT;
    }

    @Override
    public String toString() {
        // The label is returned, so code that needs the constant's name must call name().
        return label;
    }

    public boolean isSupported(int weeks) {
        // The argument is ignored, so every kind reports itself as supported.
        return true;
    }
}
