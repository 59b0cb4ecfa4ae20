/*
 * Lists the kinds of timeline bookmark, each with a numeric id, a localized label, and the colour
 * and stroke used to draw its marker. Start and stop pairs share a colour and differ in stroke.
 * fromId maps a stored id back to its constant.
 */
package com.zendeno.core.model;

import com.zendeno.core.Messages2;

import java.awt.BasicStroke;
import java.awt.Color;

public enum BookmarkType {

    /**
     * Ids run from 1 to 25 in declaration order, and fromId relies on them being unique. Labels
     * are looked up once, when the enum is initialised.
     */
    RECORD_CPU_START (1, Messages2.getString("bookmark.type.record.cpu.start"), TimelineMarker.CPU_COLOR, TimelineMarker.START_STROKE),
    RECORD_CPU_STOP (2, Messages2.getString("bookmark.type.record.cpu.stop"), TimelineMarker.CPU_COLOR, TimelineMarker.STOP_STROKE),
    RECORD_MEMORY_START (3, Messages2.getString("bookmark.type.record.memory.start"), TimelineMarker.MEMORY_COLOR, TimelineMarker.START_STROKE),
    RECORD_MEMORY_STOP (4, Messages2.getString("bookmark.type.record.memory.stop"), TimelineMarker.MEMORY_COLOR, TimelineMarker.STOP_STROKE),
    INTERACTIVE (5, Messages2.getString("bookmark.type.interactive"), TimelineMarker.INTERACTIVE_COLOR, TimelineMarker.START_STROKE),
    API (6, Messages2.getString("bookmark.type.api"), TimelineMarker.API_COLOR, TimelineMarker.START_STROKE),
    CALL_TRACING_START (7, Messages2.getString("bookmark.type.call.tracing.start"), TimelineMarker.CALL_TRACING_COLOR, TimelineMarker.START_STROKE),
    CALL_TRACING_STOP (8, Messages2.getString("bookmark.type.call.tracing.stop"), TimelineMarker.CALL_TRACING_COLOR, TimelineMarker.STOP_STROKE),
    SNAPSHOT_SAVED (9, Messages2.getString("bookmark.type.snapshot.saved"), TimelineMarker.SNAPSHOT_COLOR, TimelineMarker.START_STROKE),
    HEAP_DUMP (10, Messages2.getString("bookmark.type.heap.dump"), TimelineMarker.HEAP_COLOR, TimelineMarker.START_STROKE),
    TRIGGERS_ENABLE (11, Messages2.getString("bookmark.type.triggers.enable"), TimelineMarker.TRIGGERS_COLOR, TimelineMarker.START_STROKE),
    TRIGGERS_DISABLE (12, Messages2.getString("bookmark.type.triggers.disable"), TimelineMarker.TRIGGERS_COLOR, TimelineMarker.STOP_STROKE),
    METHOD_STATS_START (13, Messages2.getString("bookmark.type.method.statistics.start"), TimelineMarker.METHOD_STATS_COLOR, TimelineMarker.START_STROKE),
    METHOD_STATS_STOP (14, Messages2.getString("bookmark.type.method.statistics.stop"), TimelineMarker.METHOD_STATS_COLOR, TimelineMarker.STOP_STROKE),
    PROFILING_SETTINGS_UPDATED (15, Messages2.getString("bookmark.type.profiling.settings.updated"), TimelineMarker.SETTINGS_COLOR, TimelineMarker.START_STROKE),
    RECORD_MONITORS_START (16, Messages2.getString("bookmark.type.record.monitors.start"), TimelineMarker.MONITORS_COLOR, TimelineMarker.START_STROKE),
    RECORD_MONITORS_STOP (17, Messages2.getString("bookmark.type.record.monitor.stop"), TimelineMarker.MONITORS_COLOR, TimelineMarker.STOP_STROKE),
    THREAD_DUMP (18, Messages2.getString("bookmark.type.thread.dump"), TimelineMarker.THREAD_DUMP_COLOR, TimelineMarker.START_STROKE),
    RECORD_PROBE_START (19, Messages2.getString("bookmark.type.record.probe.start"), TimelineMarker.PROBE_COLOR, TimelineMarker.START_STROKE),
    RECORD_PROBE_STOP (20, Messages2.getString("bookmark.type.record.probe.stop"), TimelineMarker.PROBE_COLOR, TimelineMarker.STOP_STROKE),
    COMPLEXITY_START (21, Messages2.getString("bookmark.type.complexity.start"), TimelineMarker.METHOD_STATS_COLOR, TimelineMarker.START_STROKE),
    COMPLEXITY_STOP (22, Messages2.getString("bookmark.type.complexity.stop"), TimelineMarker.METHOD_STATS_COLOR, TimelineMarker.STOP_STROKE),
    MARK_HEAP (23, Messages2.getString("bookmark.type.mark.heap"), TimelineMarker.HEAP_COLOR, TimelineMarker.STOP_STROKE),
    JFR_FIRST_HEAP_STATS (24, Messages2.getString("bookmark.type.jfr.first.heap.statistics"), TimelineMarker.HEAP_COLOR, TimelineMarker.STOP_STROKE),
    JFR_LAST_HEAP_STATS (25, Messages2.getString("bookmark.type.jfr.last.heap.statistics"), TimelineMarker.HEAP_COLOR, TimelineMarker.STOP_STROKE);

    /**
     * Scans all constants in turn. An id with no constant throws AssertionError rather than
     * returning null.
     */
    public static BookmarkType fromId(int id) {
        for (BookmarkType value : values()) {
            if (value.getId() == id) {
                return value;
            }
        }
        throw new AssertionError("no bookmark type with id " + id + " found");
    }

    private final int id;
    private final String label;
    private final Color color;
    private final BasicStroke stroke;

    BookmarkType(int id, String label, Color color, BasicStroke stroke) {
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
     * Returns the localized label, so lists and combo boxes that show the enum display the label
     * rather than the constant name.
     */
    @Override
    public String toString() {
        return label;
    }
}
