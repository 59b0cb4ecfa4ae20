/*
 * Defines a fixed set of bookmark kinds on the Enum_ base class. Each kind has a name, an ordinal
 * 0 to 7, a numeric id 1 to 8, a display label, a color and a stroke. Each start/stop pair shares
 * a color: start is drawn solid and stop dashed. findById maps stored ids back to constants, and
 * valueOf maps constant names. The static block registers the constants with Enum_ once ENTRIES is
 * built.
 */
package com.zendeno.core.model;

import java.awt.BasicStroke;
import java.awt.Color;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class BookmarkType
extends Enum_<BookmarkType> {
    public static final BookmarkType CPU_START = new BookmarkType("TYPE_RECORD_CPU_START", 0, 1, "Started CPU recording", ProfileNode.PURPLE_COLOR, ProfileNode.SOLID_STROKE);
    public static final BookmarkType CPU_STOP = new BookmarkType("TYPE_RECORD_CPU_STOP", 1, 2, "Stopped CPU recording", ProfileNode.PURPLE_COLOR, ProfileNode.DASHED_STROKE);
    public static final BookmarkType MEMORY_START = new BookmarkType("TYPE_RECORD_MEMORY_START", 2, 3, "Started allocation recording", ProfileNode.TEAL_COLOR, ProfileNode.SOLID_STROKE);
    public static final BookmarkType MEMORY_STOP = new BookmarkType("TYPE_RECORD_MEMORY_STOP", 3, 4, "Stopped allocation recording", ProfileNode.TEAL_COLOR, ProfileNode.DASHED_STROKE);
    public static final BookmarkType INTERACTIVE = new BookmarkType("TYPE_INTERACTIVE", 4, 5, "Unnamed bookmark", ProfileNode.RED_COLOR, ProfileNode.SOLID_STROKE);
    public static final BookmarkType API = new BookmarkType("TYPE_API", 5, 6, "Unnamed bookmark created by profiling API", ProfileNode.RED_ALT_COLOR, ProfileNode.SOLID_STROKE);
    public static final BookmarkType CALL_TRACING_START = new BookmarkType("TYPE_CALL_TRACING_START", 6, 7, "Started call tracing", ProfileNode.BLUE_COLOR, ProfileNode.SOLID_STROKE);
    public static final BookmarkType CALL_TRACING_STOP = new BookmarkType("TYPE_CALL_TRACING_STOP", 7, 8, "Stopped call tracing", ProfileNode.BLUE_COLOR, ProfileNode.DASHED_STROKE);
    private int id;
    private String label;
    private Color color;
    private BasicStroke stroke;
    /**
     * Lists the constants in ordinal order; values() hands out copies of it.
     */
    private static final BookmarkType[] ENTRIES;
    static Class enumClass;

    /**
     * A clone is returned, so callers can't reorder the shared array.
     */
    public static final BookmarkType[] values() {
        try {
            return (BookmarkType[])ENTRIES.clone();
        }
        catch (Throwable e) {
            throw BookmarkType.rethrow(e);
        }
    }

    /**
     * The argument is a constant name such as "TYPE_API", not a label. The enum class is taken
     * from an empty array's component type and cached in enumClass.
     */
    public static BookmarkType valueOf(String string) {
        Class clazz = enumClass;
        if (clazz == null) {
            BookmarkType[] arrbookmarkType = new BookmarkType[0];
            clazz = arrbookmarkType.getClass().getComponentType();
            enumClass = clazz;
        }
        return (BookmarkType)Enum_.valueOf(clazz, string);
    }

    /**
     * A linear search by the numeric id, not the ordinal: id 5 gives INTERACTIVE. An unknown id
     * throws an AssertionError.
     */
    public static BookmarkType findById(int bookmarkId) {
        BookmarkType[] values = BookmarkType.values();
        for (int i = 0; i < values.length; ++i) {
            BookmarkType bt = values[i];
            if (bt.getId() != bookmarkId) continue;
            return bt;
        }
        String string = "no bookmark type with id ";
        throw new AssertionError((Object)String.valueOf(string).concat(String.valueOf(bookmarkId)).concat(String.valueOf(" found")));
    }

    private BookmarkType(String string, int n, int id, String label, Color color, BasicStroke stroke) {
        super(string, n);
        this.id = id;
        this.label = label;
        this.color = color;
        this.stroke = stroke;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public Color getColor() {
        return this.color;
    }

    public BasicStroke getStroke() {
        return this.stroke;
    }

    /**
     * Returns the label, so lists and combo boxes show "Started CPU recording" rather than the
     * constant name.
     */
    public String toString() {
        return this.label;
    }

    /**
     * The unchecked cast lets any Throwable, even a checked one, escape without a throws clause.
     * The RuntimeException return type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T)exception;
    }

    static {
        // This block runs after the constant fields above, so ENTRIES holds no nulls. ENTRIES must
        // be set before setEnumConstants, since values() clones it.
        ENTRIES = new BookmarkType[]{CPU_START, CPU_STOP, MEMORY_START, MEMORY_STOP, INTERACTIVE, API, CALL_TRACING_START, CALL_TRACING_STOP};
        Class clazz = enumClass;
        if (clazz == null) {
            BookmarkType[] arrbookmarkType = new BookmarkType[0];
            clazz = arrbookmarkType.getClass().getComponentType();
            enumClass = clazz;
        }
        Enum_.setEnumConstants(clazz, BookmarkType.values());
    }
}
