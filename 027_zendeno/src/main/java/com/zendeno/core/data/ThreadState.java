/*
 * Enum-style class with two thread states, each carrying a name, ordinal, numeric code, label and
 * display color. A static block registers the constants with the Enum_ base so that its lookup by
 * name can find them.
 */
package com.zendeno.core.data;

import com.zendeno.core.model.ColorSource;
import java.awt.Color;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/**
 * Thread states with a code, a label and a display color.
 */
public final class ThreadState extends Enum_<ThreadState> implements ColorSource {
    /**
     * Arguments are name, ordinal, code, label and color: BLOCKED has ordinal 0 and code 1.
     */
    public static final ThreadState BLOCKED = new ThreadState("BLOCKED",0,1, "Blocked", ColorSource.BLOCKED_COLOR);
    public static final ThreadState WAITING = new ThreadState("WAITING",1,2, "Waiting", ColorSource.WAITING_COLOR);

    private static final ThreadState[] VALUES = {BLOCKED, WAITING};

    static Class enumClass;
    private int code;
    private String label;
    private Color color;

    public static ThreadState[] values() {
        // Returns a copy so callers cannot alter VALUES.
        return VALUES.clone();
    }

    public static ThreadState valueOf(String s) {
        return (ThreadState) Enum_.valueOf(ThreadState.class, s);
    }

    /**
     * Linear search by code; an unknown code such as 7 falls back to WAITING.
     */
    public static ThreadState fromCode(int code) {
        final ThreadState[] values = values();
        for (int i = 0; i < values.length; i++) {
            ThreadState p = values[i];
            if (p.getCode() == code) return p;
        }
        return WAITING;
    }

    private ThreadState(String s, int i, int code, String label, Color c) {
        super(s, i);
        this.code = code;
        this.label = label;
        this.color = c;
    }

    public int getCode() { return code; }

    public Color getColor() {
        return color;
    }

    public String toString() {
        // Gives the label, e.g. Blocked, not the constant name.
        return label;
    }

    static {
		// Static initializers run in textual order, so this block runs after the constants and
		// VALUES exist; it caches the class in enumClass and registers the constants.
		Class c = enumClass;
		if (c == null) {
			c = new ThreadState[0].getClass().getComponentType();
			enumClass = c;
		}
		Enum_.setEnumConstants(c, ThreadState.values());
	}

}
