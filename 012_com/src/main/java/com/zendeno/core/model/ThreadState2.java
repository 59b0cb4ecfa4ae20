/*
 * Fixed set of thread states, BLOCKED and WAITING, each with a numeric type id, a display label
 * and a color from ColorPalette. It is built on the retrotranslator Enum_ base class: each
 * constant passes its name and ordinal to Enum_, and the static block registers the VALUES array
 * with Enum_ so that valueOf can find a constant by name. fromId maps a numeric id back to its
 * constant, for example 2 to WAITING.
 */
package com.zendeno.core.model;

import java.awt.Color;

/**
 * State that threads can have inside methods.
 */

public final class ThreadState2 extends net.sf.retrotranslator.runtime.java.lang.Enum_<ThreadState2> implements ColorPalette {

    public static final ThreadState2 BLOCKED = new ThreadState2("BLOCKED", 0, 1, "Blocked", ColorPalette.RED_COLOR);
    public static final ThreadState2 WAITING = new ThreadState2("WAITING", 1, 2, "Waiting", ColorPalette.ORANGE_BLUE_COLOR);

    /**
     * Linear scan of a fresh copy of the constants; an unknown id throws AssertionError instead of
     * returning null.
     */
    public static ThreadState2 fromId(int typeId) {
        for (ThreadState2 state : ThreadState2.values()) {
            if (state.getTypeId() == typeId) {
                return state;
            }
        }
        throw new AssertionError("no monitor type with id " + typeId + " found");
    }



    private int typeId;
    private String    label;
    private Color   color;

    /**
     * Must stay below the constant declarations and above the static block, because static
     * initializers run in source order and values() reads this array.
     */
    private static final ThreadState2[] VALUES = {BLOCKED, WAITING};

    private ThreadState2(String name, int ordinal, int typeId, String label, Color color) {
        super(name, ordinal);
        this.typeId = typeId;
        this.label = label;
        this.color = color;
    }

    public int getTypeId() {
        return typeId;
    }

    public Color getColor() {
        return color;
    }

    public String toString() {
        return label;
    }


    static Class enumClass;

    static {
        Class enumType;
        if ((enumType = enumClass) == null) {
            enumType = enumClass = new ThreadState2[0].getClass().getComponentType();
        }
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(enumType, values());
    }

    public static final ThreadState2[] values() {
        try {
            // Returns a copy so callers cannot change the shared array.
            return (ThreadState2[]) VALUES.clone();
        }
        catch (java.lang.Throwable t) {
            throw rethrow(t);
        }
    }

    public static ThreadState2 valueOf(String name) {
        Class enumType;
        if ((enumType = enumClass) == null) {
            enumType = enumClass = new ThreadState2[0].getClass().getComponentType();
        }
        return (ThreadState2) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(enumType, name);
    }


    /**
     * Throws any Throwable unchecked by casting it to a type parameter.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T) t;
    }
}
