/*
 * Enum-style choice of three monitor views, each with a numeric id and a display label.
 */
package com.zendeno.core.comm.message;

public final class MonitorView extends net.sf.retrotranslator.runtime.java.lang.Enum_<MonitorView> {

    /**
     * Ids run from 1 to 3 while ordinals run from 0 to 2, so callers that need the numeric value
     * use getId.
     */
    public static final MonitorView MONITORS = new MonitorView("MONITORS", 0, 1, "Monitors");
    public static final MonitorView THREADS = new MonitorView("THREADS", 1, 2, "Threads");
    public static final MonitorView MONITOR_CLASSES = new MonitorView("MONITOR_CLASSES", 2, 3, "Classes of monitors");


    private int id;

    private String label;

    private static final MonitorView[] MONITOR_VIEWS = {MONITORS, THREADS, MONITOR_CLASSES};

    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(MonitorView.class, values());
    }

    public static MonitorView[] values() {
        return MONITOR_VIEWS.clone();
    }

    public static MonitorView valueOf(String s) {
        return (MonitorView) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(MonitorView.class, s);
    }

    private MonitorView(String s, int i, int id, String label) {
        super(s, i);
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the label, so MONITOR_CLASSES prints as Classes of monitors. valueOf still expects
     * the constant name, such as MONITOR_CLASSES.
     */
    public String toString() {
        return label;
    }
}
