/*
 * Three monitor view modes, each with an int id, which MonitorTypeWriter sends, and a display
 * label returned by toString.
 */
package com.zendeno.core.recording;

public enum MonitorType {
    MONITORS(1, "Monitors"), THREADS(2, "Threads"), MONITOR_CLASSES(3, "Classes of monitors");

    private int id;
    private String label;

    private MonitorType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
