/*
 * Enum-style type with two reference directions, each carrying a wire id.
 */
package com.zendeno.core.comm.message;

public final class Direction extends net.sf.retrotranslator.runtime.java.lang.Enum_<Direction> {
    /**
     * The wire ids 1 and 2 differ from the ordinals 0 and 1; ReferrersRequest writes getId, not
     * the ordinal.
     */
    public static final Direction INCOMING = new Direction("INCOMING", 0, 1);
    public static final Direction OUTGOING = new Direction("OUTGOING", 1, 2);

    private int id;

    private static final Direction[] DIRECTIONS = {INCOMING, OUTGOING};

    static {
        // This block must stay below DIRECTIONS, which values() clones; if it came first, that
        // array would still be null.
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(Direction.class, values());
    }

    public static Direction[] values() {
        return DIRECTIONS.clone();
    }

    public static Direction valueOf(String s) {
        return (Direction) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(Direction.class, s);
    }

    private Direction(String s, int i, int id) {
        super(s, i);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
