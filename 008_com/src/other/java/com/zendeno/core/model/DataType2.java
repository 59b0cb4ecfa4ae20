/*
 * Lists bookmark types, each pairing a numeric id with a display label, a color and a stroke from
 * BookmarkStyles. fromId maps a stored id back to a constant by scanning values() in declaration
 * order, and toString returns the label.
 */
package com.zendeno.core.model;

import java.awt.BasicStroke;
import java.awt.Color;

public enum DataType2 {

    /**
     * Start events use START_STROKE and stop events STOP_STROKE, while each start and stop pair
     * shares one color.
     */
    RECORD_CPU_START(1, "Started CPU recording", BookmarkStyles.CPU_RECORDING_COLOR, BookmarkStyles.START_STROKE),
    RECORD_CPU_STOP(2, "Stopped CPU recording", BookmarkStyles.CPU_RECORDING_COLOR, BookmarkStyles.STOP_STROKE),
    RECORD_MEMORY_START(3, "Started allocation recording", BookmarkStyles.ALLOCATION_RECORDING_COLOR, BookmarkStyles.START_STROKE),
    RECORD_MEMORY_STOP(4, "Stopped allocation recording", BookmarkStyles.ALLOCATION_RECORDING_COLOR, BookmarkStyles.STOP_STROKE),
    INTERACTIVE(5, "Unnamed bookmark", BookmarkStyles.INTERACTIVE_COLOR, BookmarkStyles.START_STROKE),
    API(6, "Unnamed bookmark created by profiling API", BookmarkStyles.API_COLOR, BookmarkStyles.START_STROKE),
    CALL_TRACING_START(7, "Started call tracing", BookmarkStyles.CALL_TRACING_COLOR, BookmarkStyles.START_STROKE),
    CALL_TRACING_STOP(8, "Stopped call tracing", BookmarkStyles.CALL_TRACING_COLOR, BookmarkStyles.STOP_STROKE),
    SNAPSHOT_SAVED(9, "Saved snapshot to disk", BookmarkStyles.SNAPSHOT_SAVED_COLOR, BookmarkStyles.START_STROKE),
    HEAP_DUMP(10, "Heap walker snapshot taken", BookmarkStyles.HEAP_DUMP_COLOR, BookmarkStyles.START_STROKE),
    TRIGGERS_ENABLE(11, "Enabled triggers", BookmarkStyles.TRIGGERS_COLOR, BookmarkStyles.START_STROKE),
    TRIGGERS_DISABLE(12, "Disabled triggers", BookmarkStyles.TRIGGERS_COLOR, BookmarkStyles.STOP_STROKE),
    METHOD_STATS_START(13, "Started method statistics recording", BookmarkStyles.METHOD_STATS_COLOR, BookmarkStyles.START_STROKE),
    METHOD_STATS_STOP(14, "Stopped method statistics recording", BookmarkStyles.METHOD_STATS_COLOR, BookmarkStyles.STOP_STROKE),
    PROFILING_SETTINGS_UPDATED(15, "Profiling settings were updated", BookmarkStyles.SETTINGS_UPDATED_COLOR, BookmarkStyles.START_STROKE),
    RECORD_MONITORS_START(16, "Started monitor event recording", BookmarkStyles.MONITOR_RECORDING_COLOR, BookmarkStyles.START_STROKE),
    RECORD_MONITORS_STOP(17, "Stopped monitor event recording", BookmarkStyles.MONITOR_RECORDING_COLOR, BookmarkStyles.STOP_STROKE),
    THREAD_DUMP(18, "Thread dump taken", BookmarkStyles.THREAD_DUMP_COLOR, BookmarkStyles.START_STROKE),
    RECORD_PROBE_START(16, "Started probe recording", BookmarkStyles.PROBE_RECORDING_COLOR, BookmarkStyles.START_STROKE),
    RECORD_PROBE_STOP(17, "Stopped probe recording", BookmarkStyles.PROBE_RECORDING_COLOR, BookmarkStyles.STOP_STROKE);

    /**
     * The id is what fromId matches on; label, color and stroke are only returned by the getters.
     */
    private int id;
    private String label;
    private Color color;
    private BasicStroke stroke;

    /**
     * The first declared constant with a matching id wins; an unknown id such as 0 throws
     * AssertionError rather than returning null.
     */
    public static DataType2 fromId(int id) {
        for (DataType2 dt : values()) if (dt.getId() == id) return dt;
        throw new AssertionError("no bookmark type with id " + id + " found");
    }

    DataType2(int id, String label, Color color, BasicStroke stroke) {
        this.id = id;
        this.label = label;
        this.color = color;
        this.stroke = stroke;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Returns the label, so string conversion gives text such as "Unnamed bookmark" for
     * INTERACTIVE.
     */
    public String toString() {
        return label;
    }
}
