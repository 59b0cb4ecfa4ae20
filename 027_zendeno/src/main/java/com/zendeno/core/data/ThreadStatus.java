/*
 * Enumeration of thread states, built as a final class over Enum_, where each constant carries a
 * wire id, a display label and a color. Wire ids differ from ordinals, so fromId scans by id and
 * throws AssertionError when none matches.
 */
package com.zendeno.core.data;

import com.zendeno.core.model.ColorSource;
import java.awt.Color;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ThreadStatus extends Enum_<ThreadStatus> implements ColorSource {
    private int id;
    private String label;
    private Color color;

    public static ThreadStatus[] values() {
        return allConstants.clone();
    }

    public static ThreadStatus valueOf(String s) {
        return Enum_.valueOf(ThreadStatus.class, s);
    }

    public static ThreadStatus fromId(int statusId) {
        for (ThreadStatus t : allConstants)
           if (t.getId() == statusId)
               return t;
        throw new AssertionError("no thread status type with id "+statusId+" found");
    }

    private ThreadStatus(String s, int i, int _id, String _label, Color _color) {
        super(s, i);
        id = _id;
        label = _label;
        color = _color;
    }

    public int getId() {
        return id;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Returns the label, so valueOf needs the constant name, such as "NET_IO", not "Net I/O".
     */
    public String toString() {
        return label;
    }


    public final static ThreadStatus NO_INFO = new ThreadStatus("NO_INFO", 0, 0, "[no information]", NO_INFO_COLOR);
    public final static ThreadStatus DEAD = new ThreadStatus("DEAD", 1, 1, "Dead", DEAD_COLOR);
    public final static ThreadStatus RUNNABLE = new ThreadStatus("RUNNABLE", 2, 63, "Runnable", RUNNABLE_COLOR);
    public final static ThreadStatus BLOCKED = new ThreadStatus("BLOCKED", 3, 64, "Blocked", BLOCKED_COLOR);
    public final static ThreadStatus WAITING = new ThreadStatus("WAITING", 4, 65, "Waiting", WAITING_COLOR);
    public final static ThreadStatus NET_IO = new ThreadStatus("NET_IO", 5, 66, "Net I/O", NET_IO_COLOR);
    /**
     * Must follow the constant declarations: static fields initialize in text order, and the
     * static block below clones this array through values() to register the constants.
     */
    private final static ThreadStatus[] allConstants =  {
            NO_INFO, DEAD, RUNNABLE, BLOCKED, WAITING, NET_IO
    };

    static {
        Enum_.setEnumConstants(ThreadStatus.class, values());
    }

}
