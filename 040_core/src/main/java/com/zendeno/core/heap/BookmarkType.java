/*
 * Defines a fixed set of bookmark kinds as an enum-like class built on the retrotranslator Enum_
 * base. Each constant carries a registered name, an ordinal, a numeric type id, a display label,
 * and the Color and BasicStroke used to draw it. Start and stop pairs share a color and differ
 * only by stroke: solid for start, dashed for stop. Lookup works by registered name through
 * valueOf and by type id through findById, while values hands out a copy of the
 * declaration-ordered array.
 */
package com.zendeno.core.heap;

import java.awt.BasicStroke;
import java.awt.Color;

public final class BookmarkType extends net.sf.retrotranslator.runtime.java.lang.Enum_<BookmarkType> {
    /**
     * The first constructor argument is the name that valueOf looks up, and for some constants it
     * differs from the field name: CPU_START is registered as "RECORD_CPU_START".
     */
    public static final BookmarkType CPU_START = new BookmarkType("RECORD_CPU_START", 0, 1, "Started CPU recording", Series.PURPLE, Series.SOLID_STROKE);
    public static final BookmarkType CPU_STOP = new BookmarkType("RECORD_CPU_STOP", 1, 2, "Stopped CPU recording", Series.PURPLE, Series.DASHED_STROKE);
    public static final BookmarkType MEMORY_START = new BookmarkType("RECORD_MEMORY_START", 2, 3, "Started allocation recording", Series.TEAL, Series.SOLID_STROKE);
    public static final BookmarkType MEMORY_STOP = new BookmarkType("RECORD_MEMORY_STOP", 3, 4, "Stopped allocation recording", Series.TEAL, Series.DASHED_STROKE);
    public static final BookmarkType INTERACTIVE = new BookmarkType("INTERACTIVE", 4, 5, "Unnamed bookmark", Series.RED, Series.SOLID_STROKE);
    public static final BookmarkType API = new BookmarkType("API", 5, 6, "Unnamed bookmark created by profiling API", Series.BRIGHT_RED, Series.SOLID_STROKE);
    public static final BookmarkType CALL_TRACING_START = new BookmarkType("CALL_TRACING_START", 6, 7, "Started call tracing", Series.BLUE, Series.SOLID_STROKE);
    public static final BookmarkType CALL_TRACING_STOP = new BookmarkType("CALL_TRACING_STOP", 7, 8, "Stopped call tracing", Series.BLUE, Series.DASHED_STROKE);
    public static final BookmarkType SNAPSHOT_SAVED = new BookmarkType("SNAPSHOT_SAVED", 8, 9, "Saved snapshot to disk", Series.COBALT, Series.SOLID_STROKE);
    public static final BookmarkType HEAP_DUMP = new BookmarkType("HEAP_DUMP", 9, 10, "Heap walker snapshot taken", Series.ORANGE, Series.SOLID_STROKE);
    public static final BookmarkType TRIGGERS_ENABLE = new BookmarkType("TRIGGERS_ENABLE", 10, 11, "Enabled triggers", Series.MAROON, Series.SOLID_STROKE);
    public static final BookmarkType TRIGGERS_DISABLE = new BookmarkType("TRIGGERS_DISABLE", 11, 12, "Disabled triggers", Series.MAROON, Series.DASHED_STROKE);
    public static final BookmarkType METHOD_STATS_START = new BookmarkType("METHOD_STATS_START", 12, 13, "Started method statistics recording", Series.INDIGO, Series.SOLID_STROKE);
    public static final BookmarkType METHOD_STATS_STOP = new BookmarkType("METHOD_STATS_STOP", 13, 14, "Stopped method statistics recording", Series.INDIGO, Series.DASHED_STROKE);
    public static final BookmarkType PROFILING_SETTINGS_UPDATED = new BookmarkType("PROFILING_SETTINGS_UPDATED", 14, 15, "Profiling settings were updated", Series.GREY, Series.SOLID_STROKE);
    public static final BookmarkType MONITORS_START = new BookmarkType("RECORD_MONITORS_START", 15, 16, "Started monitor event recording", Series.LIME, Series.SOLID_STROKE);
    public static final BookmarkType MONITORS_STOP = new BookmarkType("RECORD_MONITORS_STOP", 16, 17, "Stopped monitor event recording", Series.LIME, Series.DASHED_STROKE);
    public static final BookmarkType THREAD_DUMP = new BookmarkType("THREAD_DUMP", 17, 18, "Thread dump taken", Series.GREEN, Series.SOLID_STROKE);
    public static final BookmarkType PROBE_START = new BookmarkType("RECORD_PROBE_START", 18, 16, "Started probe recording", Series.ROSE, Series.SOLID_STROKE);
    public static final BookmarkType PROBE_STOP = new BookmarkType("RECORD_PROBE_STOP", 19, 17, "Stopped probe recording", Series.ROSE, Series.DASHED_STROKE);
    private int typeId;
    private String label;
    private Color color;
    private BasicStroke stroke;
    /**
     * The array order matches the ordinal arguments 0 to 19. It must be declared before the static
     * block, because static initializers run in textual order and values() would otherwise clone a
     * null array.
     */
    private static final BookmarkType[] types = {
            CPU_START, CPU_STOP, MEMORY_START, MEMORY_STOP, INTERACTIVE, API,
            CALL_TRACING_START, CALL_TRACING_STOP, SNAPSHOT_SAVED, HEAP_DUMP,
            TRIGGERS_ENABLE, TRIGGERS_DISABLE, METHOD_STATS_START, METHOD_STATS_STOP,
        PROFILING_SETTINGS_UPDATED, MONITORS_START, MONITORS_STOP, THREAD_DUMP, PROBE_START, PROBE_STOP
    };

    static {
        // registers the constants so that valueOf can find them by name
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(BookmarkType.class, values());
    }

    public static BookmarkType[] values() {
        // Returns a fresh copy on each call, so callers cannot reorder or overwrite the shared
        // array.
        return (BookmarkType[]) types.clone();
    }

    public static BookmarkType valueOf(String name) {
        return (BookmarkType) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(BookmarkType.class, name);
    }

    /**
     * Scans the constants in array order and returns the first whose typeId matches. An unknown id
     * raises AssertionError rather than returning null, so callers must pass ids from this table.
     * Each call also clones the array through values().
     */
    public static BookmarkType findById(int typeId) {
        for (BookmarkType t : values()) {
            if (t.getTypeId() == typeId)
                return t;
        }
        throw new AssertionError("no bookmark type with id " + typeId + " found");
    }

    /**
     * n is the ordinal handed to Enum_ together with name. typeId is a separate number kept only
     * here, and it is what findById matches on.
     */
    private BookmarkType(String name, int n, int typeId, String label, Color color, BasicStroke stroke) {
        super(name, n);
        this.typeId = typeId;
        this.label = label;
        this.color = color;
        this.stroke = stroke;
    }

    /**
     * @return The ID of this type.
     */
    public int getTypeId() {
        return typeId;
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
     * Returns the human label, e.g. "Started CPU recording", and not the registered name, so
     * printing a constant cannot be fed back into valueOf.
     */
    public String toString() {
        return label;
    }
}
