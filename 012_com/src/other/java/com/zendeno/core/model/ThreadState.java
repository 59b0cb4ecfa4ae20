package com.zendeno.core.model;

import java.awt.Color;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/**
 * Represents a thread state with an ID, a display label and a color.
 */
public final class ThreadState extends Enum_<ThreadState> implements ColorPalette {

    /**
     * NO_INFO and DEAD use IDs 0 and 1, while the live states use 0x3F to 0x42, as sent by the
     * agent.
     */
    public static final ThreadState NO_INFO    = new ThreadState("NO_INFO", 0, 0, "[no information]", ColorPalette.WHITE);

    public static final ThreadState DEAD       = new ThreadState("DEAD"  , 1,    1, "Dead", ColorPalette.TINT_GRAY);
    public static final ThreadState RUNNABLE   = new ThreadState("RUNNABLE"  , 2,  0x3F, "Runnable", ColorPalette.GREEN_YELLOW);
    public static final ThreadState BLOCKED    = new ThreadState("BLOCKED"  , 3, 0x40, "Blocked", ColorPalette.RED);
    public static final ThreadState WAITING    = new ThreadState("WAITING"  , 4, 0x41, "Waiting", ColorPalette.ORANGE_BLUE);
    public static final ThreadState NET_IO     = new ThreadState("NET_IO"  , 5, 0x42, "Net I/O", ColorPalette.CYAN);

    /**
     * The order here decides the values() order and the fromId search; new states must be added
     * here too.
     */
    private static final ThreadState[] ALL_STATES = { NO_INFO, DEAD, RUNNABLE, BLOCKED, WAITING, NET_IO };

    static {
        // Registers the constants for name lookup; this must run after ALL_STATES exists.
        Enum_.setEnumConstants(ThreadState.class, values());
    }

    private int id;
    private String label;
    private Color color;


    public static final ThreadState[] values() {
        return (ThreadState[]) ALL_STATES.clone();
    }

    public static ThreadState valueOf(String name) {
        return (ThreadState) Enum_.valueOf(ThreadState.class, name);
    }

    /**
     * Gets a state object from an ID
     * @param id The ID as delivered by the profiler agent
     * @return A thread state object
     */
    public static ThreadState fromId(int id) {
        ThreadState values[] = values();
        for(int i = 0; i < values.length; i++) {
            if(values[i].getId() == id)
                return values[i];
        }

        // An ID outside the known set is an AssertionError, not a checked exception.
        throw new AssertionError((new StringBuffer()).append("no thread status type with id ").append(id).append(" found").toString());
    }


    private ThreadState(String name, int ordinal, int id, String label, Color color) {
        super(name, ordinal);
        this.id = id;
        this.label = label;
        this.color = color;
    }

    /**
     * The ID as delivered by the profiler agent
     * @return An ID
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the color that is used to represent this thread state
     * @return A color object
     */
    public Color getColor() {
        return color;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Returns the display label, not the constant name, so valueOf(toString()) does not
        // round-trip.
        return label;
    }
}
