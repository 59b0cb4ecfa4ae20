/*
 * Three fixed monitor view kinds built on Enum_, each with a numeric id and a display label. Ids
 * run from 1 to 3 while ordinals run from 0 to 2, so getId, not the ordinal, is the number to
 * store or send. There is no fromId here; valueOf finds constants by name, such as "THREADS".
 */
package com.zendeno.core.comm.message;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class MonitorType extends Enum_<MonitorType> {
    public static final MonitorType MONITORS = new MonitorType("MONITORS", 0, 1, "Monitors");
    public static final MonitorType THREADS = new MonitorType("THREADS", 1, 2, "Threads");
    public static final MonitorType MONITOR_CLASSES = new MonitorType("MONITOR_CLASSES", 2, 3, "Classes of monitors");

    private int id;
    private String label;

    private static final MonitorType[] VALUES = {MONITORS, THREADS, MONITOR_CLASSES};

    static {
        // This block is kept after VALUES, since values() clones that array and it must already be
        // set.
        Enum_.setEnumConstants(MonitorType.class, values());
    }

    public static final MonitorType[] values() {
        return (MonitorType[]) VALUES.clone();
    }

    public static MonitorType valueOf(String name) {
        return (MonitorType) Enum_.valueOf(MonitorType.class, name);
    }

    private MonitorType(String enum$name, int enum$ordinal, int id, String label) {
        super(enum$name, enum$ordinal);
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return label;
    }
}
