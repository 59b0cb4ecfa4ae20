/*
 * Fixed set of bookmark kinds, each pairing a numeric id with a localized label, a drawing color
 * and a line stroke. Labels are fetched through Messages.get when the enum class initializes, so
 * each constant holds one resolved string for the life of the class. Callers turn a stored number
 * back into a constant with fromId and read the display attributes through the getters. toString
 * yields the label rather than the constant name.
 */
package com.zendeno.core.heap;

import com.zendeno.core.Messages;

import java.awt.BasicStroke;
import java.awt.Color;

public enum BookmarkType {

    /**
     * Start and stop constants of one activity share a color and differ by stroke: solid marks the
     * start and dashed the stop, as with RECORD_CPU_START and RECORD_CPU_STOP in purple.
     */
    RECORD_CPU_START(1, Messages.get("bookmark.type.record.cpu.start"), ColoredLabel.PURPLE, ColoredLabel.SOLID_STROKE),
    RECORD_CPU_STOP(2, Messages.get("bookmark.type.record.cpu.stop"), ColoredLabel.PURPLE, ColoredLabel.DASHED_STROKE),
    RECORD_MEMORY_START(3, Messages.get("bookmark.type.record.memory.start"), ColoredLabel.TEAL, ColoredLabel.SOLID_STROKE),
    RECORD_MEMORY_STOP(4, Messages.get("bookmark.type.record.memory.stop"), ColoredLabel.TEAL, ColoredLabel.DASHED_STROKE),
    INTERACTIVE(5, Messages.get("bookmark.type.interactive"), ColoredLabel.ERROR_RED, ColoredLabel.SOLID_STROKE),
    API(6, Messages.get("bookmark.type.api"), ColoredLabel.ERROR, ColoredLabel.SOLID_STROKE),
    CALL_TRACING_START(7, Messages.get("bookmark.type.call.tracing.start"), ColoredLabel.BLUE, ColoredLabel.SOLID_STROKE),
    CALL_TRACING_STOP(8, Messages.get("bookmark.type.call.tracing.stop"), ColoredLabel.BLUE, ColoredLabel.DASHED_STROKE),
    SNAPSHOT_SAVED(9, Messages.get("bookmark.type.snapshot.saved"), ColoredLabel.BRIGHT_BLUE, ColoredLabel.SOLID_STROKE),
    HEAP_DUMP(10, Messages.get("bookmark.type.heap.dump"), ColoredLabel.ORANGE, ColoredLabel.SOLID_STROKE),
    TRIGGERS_ENABLE(11, Messages.get("bookmark.type.triggers.enable"), ColoredLabel.MAROON, ColoredLabel.SOLID_STROKE),
    TRIGGERS_DISABLE(12, Messages.get("bookmark.type.triggers.disable"), ColoredLabel.MAROON, ColoredLabel.DASHED_STROKE),
    METHOD_STATS_START(13, Messages.get("bookmark.type.method.statistics.start"), ColoredLabel.INDIGO, ColoredLabel.SOLID_STROKE),
    METHOD_STATS_STOP(14, Messages.get("bookmark.type.method.statistics.stop"), ColoredLabel.INDIGO, ColoredLabel.DASHED_STROKE),
    PROFILING_SETTINGS_UPDATED(15, Messages.get("bookmark.type.profiling.settings.updated"), ColoredLabel.DARK_INDIGO, ColoredLabel.SOLID_STROKE),
    RECORD_MONITORS_START(16, Messages.get("bookmark.type.record.monitors.start"), ColoredLabel.LIME, ColoredLabel.SOLID_STROKE),
    RECORD_MONITORS_STOP(17, Messages.get("bookmark.type.record.monitor.stop"), ColoredLabel.LIME, ColoredLabel.DASHED_STROKE),
    THREAD_DUMP(18, Messages.get("bookmark.type.thread.dump"), ColoredLabel.GREEN, ColoredLabel.SOLID_STROKE),
    RECORD_PROBE_START(19, Messages.get("bookmark.type.record.probe.start"), ColoredLabel.ROSE, ColoredLabel.SOLID_STROKE),
    RECORD_PROBE_STOP(20, Messages.get("bookmark.type.record.probe.stop"), ColoredLabel.ROSE, ColoredLabel.DASHED_STROKE),
    COMPLEXITY_START(21, Messages.get("bookmark.type.complexity.start"), ColoredLabel.COMPLEXITY_COLOR, ColoredLabel.SOLID_STROKE),
    COMPLEXITY_STOP(22, Messages.get("bookmark.type.complexity.stop"), ColoredLabel.COMPLEXITY_COLOR, ColoredLabel.DASHED_STROKE),
    MARK_HEAP(23, Messages.get("bookmark.type.mark.heap"), ColoredLabel.ORANGE, ColoredLabel.DASHED_STROKE),
    JFR_FIRST_HEAP_STATS(24, Messages.get("bookmark.type.jfr.first.heap.statistics"), ColoredLabel.ORANGE, ColoredLabel.DASHED_STROKE),
    JFR_LAST_HEAP_STATS(25, Messages.get("bookmark.type.jfr.last.heap.statistics"), ColoredLabel.ORANGE, ColoredLabel.DASHED_STROKE),
    ALL_OBJECTS_DUMP(26, Messages.get("bookmark.type.all.objects.dump"), ColoredLabel.MAGENTA, ColoredLabel.SOLID_STROKE),
    MBEAN_SNAPSHOT(26, Messages.get("bookmark.type.mbean.snapshot"), ColoredLabel.SLATE, ColoredLabel.SOLID_STROKE);

    /**
     * Numeric key matched by fromId; it is independent of ordinal(), so moving a constant within
     * the list does not change which id selects it.
     */
    private final int id;
    private final String label;
    private final Color color;
    private final BasicStroke stroke;

    // looks the type up by its numeric id rather than by its position
    public static BookmarkType fromId(int bookmarkTypeId) {
        // Linear scan over values() in declaration order that returns the first constant whose id
        // equals the argument; values() builds a fresh array on each call.
        for (BookmarkType type : values()) {
            if (type.getId() == bookmarkTypeId) {
                return type;
            }
        }
        // An id with no constant ends in an AssertionError, which is an Error rather than a
        // checked exception, so callers get no null to test for and catch (Exception) blocks will
        // not intercept it.
        throw new AssertionError("no bookmark type with id " + bookmarkTypeId + " found");
    }

    private BookmarkType(int id, String label, Color color, BasicStroke stroke) {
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

    @Override
    public String toString() {
        // Returning the label makes string concatenation, and anything else that renders through
        // toString, show the localized text; name() still gives the constant identifier.
        return label;
    }
}
