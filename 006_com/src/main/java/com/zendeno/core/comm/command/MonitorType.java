/*
 * Three monitor views, each with a wire id from 1 to 3 and a display label returned by toString.
 */
package com.zendeno.core.comm.command;

public enum MonitorType {
    MONITORS(1, "Monitors"),
    THREADS(2, "Threads"),
    MONITOR_CLASSES(3, "Classes of monitors");

    private int id;
    private String label;

    MonitorType(int type, String label) {
        this.id = type;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
