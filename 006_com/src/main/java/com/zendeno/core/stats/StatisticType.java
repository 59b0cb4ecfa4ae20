package com.zendeno.core.stats;

import com.zendeno.core.model2.SessionOwner;

/**
 * Type of a telemetry statistic. The session's statistics array holds the all() types, ordered
 * by these ordinals.
 */
public enum StatisticType {
    HEAP_STATISTICS("Memory", MemoryStatistic.class),
    OBJECT_STATISTICS("Recorded objects", ObjectStatistic.class),
    RECORDED_THROUGHPUT("Recorded throughput", RecordedObjectStatistic.class),
    CLASS_STATISTICS("Classes", ClassStatistic.class),
    THREAD_STATISTICS("Threads", ThreadStatistic.class),
    GC_STATISTICS("GC activity", GcCollectorStatistic.class),
    CPU_LOAD("CPU load", CpuLoadStatistic.class),
    CLASS_TRACKER("Class tracker", ClassTracker.class),
    PROBE_TELEMETRY("Probe telemetry", null);

    private final String label;
    private final Class statisticClass;

    StatisticType(String label, Class statisticClass) {
        this.label = label;
        this.statisticClass = statisticClass;
    }

    /**
     * The types of a session's statistics, in ordinal order; a new array on every call. The tracker
     * and probe types are left out.
     */
    public static StatisticType[] all() {
        return new StatisticType[] {HEAP_STATISTICS, OBJECT_STATISTICS, RECORDED_THROUGHPUT, CLASS_STATISTICS,
            THREAD_STATISTICS, GC_STATISTICS, CPU_LOAD};
    }

    public String getLabel() {
        return label;
    }

    /**
     * Every type's data is read from every data version.
     */
    public boolean supports(int version) {
        return true;
    }

    /**
     * A new statistic of this type for the owner, through the class's public constructor taking
     * just a SessionOwner; any reflection failure is rethrown unchecked.
     */
    public AbstractStatistic create(SessionOwner owner) {
        if (statisticClass == null) {
            throw new UnsupportedOperationException(name());
        }
        try {
            return (AbstractStatistic) statisticClass.getConstructor(new Class[] {SessionOwner.class}).newInstance(
                    new Object[] {owner});
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
