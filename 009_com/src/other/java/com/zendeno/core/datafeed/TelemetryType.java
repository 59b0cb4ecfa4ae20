/*
 * Lists the kinds of telemetry. Each kind has a localized title, a persistence key, the DataFeed
 * class that displays it, an optional alternate feed class and a tracker name. createFeed builds a
 * feed for a host by reflection, and picks the alternate class when the host's configuration asks
 * for alternate feeds and one is defined. As a KeyedEnum it exposes its key and all constants.
 * getDefaultTypes picks out the seven statistics types and leaves out custom telemetry and the
 * tracker and probe telemetry types.
 */
package com.zendeno.core.datafeed;

import com.welneria.framework.util.KeyedEnum;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.FeedHost;

public enum TelemetryType implements KeyedEnum
{

    HEAP_STATISTICS(CoreMessages.getString("telemetry.type.memory"), "heap", HeapStatisticsFeed.class, "TelemetryHeap"),
    OBJECT_STATISTICS(CoreMessages.getString("telemetry.type.object.statistics"), "recordedObjects", ObjectStatisticsFeed.class,
            "TelemetryObjects"), RECORDED_THROUGHPUT(CoreMessages.getString("telemetry.type.recorded.throughput"),
            "recordedThroughput", RecordedThroughputFeed.class, AlternateRecordedThroughputFeed.class, "TelemetryThroughput"), CLASS_STATISTICS(
            CoreMessages.getString("telemetry.type.class.statistics"), "classes", ClassStatisticsFeed.class, AlternateClassStatisticsFeed.class, "TelemetryClasses"),
    THREAD_STATISTICS(CoreMessages.getString("telemetry.type.thread.statistics"), "threads", ThreadStatisticsFeed.class,
            AlternateThreadStatisticsFeed.class, "TelemetryThreads"), GC_STATISTICS(CoreMessages
            .getString("telemetry.type.gc.statistics"), "gc", GcStatisticsFeed.class, "TelemetryGC"), CPU_LOAD(
            CoreMessages.getString("telemetry.type.cpu.load"), "cpu", CpuLoadFeed.class, "TelemetryCPU"), CUSTOM_TELEMETRY(
            CoreMessages.getString("telemetry.type.custom.telemetry"), "custom", null, null), CLASS_TRACKER(
            CoreMessages.getString("telemetry.type.class.tracker"), "classTracker", GenericFeed.class,
            "ClassTracker"), PROBE_TRACKER(CoreMessages.getString("telemetry.type.probe.tracker"),
            "probeTracker", GenericFeed.class, "ProbeTracker"), PROBE_TELEMETRY(
            CoreMessages.getString("telemetry.type.probe.telemetry"), "probeTelemetry", GenericFeed.class,
            "ProbeTelemetry");

    private final String title;
    private final String key;
    private final Class<? extends DataFeed> feedClass;
    private final Class<? extends DataFeed> alternateFeedClass;
    private final String trackerName;

    public static TelemetryType[] getDefaultTypes()
    {
        return new TelemetryType[]
        { HEAP_STATISTICS, OBJECT_STATISTICS, RECORDED_THROUGHPUT, CLASS_STATISTICS, THREAD_STATISTICS,
                GC_STATISTICS, CPU_LOAD };
    }

    /**
     * Leaves the alternate feed class null, so getFeedClass always falls back to the main class.
     */
    private TelemetryType(String title, String key, Class<? extends DataFeed> feedClass, String trackerName)
    {
        this(title, key, feedClass, null, trackerName);
    }

    private TelemetryType(String title, String key, Class<? extends DataFeed> feedClass,
            Class<? extends DataFeed> alternateFeedClass, String trackerName)
    {
        this.key = key;
        this.title = title;
        this.feedClass = feedClass;
        this.alternateFeedClass = alternateFeedClass;
        this.trackerName = trackerName;
    }

    public String getTitle()
    {
        return title;
    }

    public String getTrackerName()
    {
        return trackerName;
    }

    /**
     * The chosen class needs a public constructor that takes only a FeedHost. Any reflection
     * failure, such as a missing constructor or an exception thrown inside it, is rethrown wrapped
     * in a RuntimeException.
     */
    public DataFeed createFeed(FeedHost feedHost)
    {
        Class<? extends DataFeed> feedClass = getFeedClass(feedHost);
        if (feedClass == null)
        {
            throw new UnsupportedOperationException("Cannot create data feed for telemetry type " + name());
        }
        try
        {
            return feedClass.getConstructor(new Class<?>[]
            { FeedHost.class }).newInstance(new Object[]
            { feedHost });
        }
        catch (Exception exp)
        {
            throw new RuntimeException(exp);
        }
    }

    // the alternate feed class is used when the host asks for it and one is defined
    private Class<? extends DataFeed> getFeedClass(FeedHost feedHost)
    {
        // The host must be non-null and have a configuration, because it is dereferenced before
        // the alternate class is checked for null.
        if (feedHost.getConfig().useAlternateFeeds() && alternateFeedClass != null)
        {
            return alternateFeedClass;
        }
        return feedClass;
    }

    public boolean isObjectBased()
    {
        return this == OBJECT_STATISTICS || this == RECORDED_THROUGHPUT;
    }

    @Override
    public String toString()
    {
        return title;
    }

    /**
     * Every type reports support for any version; the argument is not read.
     */
    public boolean isSupported(int version)
    {
        return true;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    public TelemetryType[] getAllTypes()
    {
        // values() returns a new array on each call, so callers may change the result without
        // affecting the enum.
        return values();
    }

    @Override
    public Enum[] getEnumConstants()
    {
        return getAllTypes();
    }
}
