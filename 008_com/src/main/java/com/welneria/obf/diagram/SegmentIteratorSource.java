package com.welneria.obf.diagram;

import java.util.Iterator;

/**
 * Provides iterators over positions and candidates of a
 * <code>GraphView</code>, filtered by side values.
 */
public interface SegmentIteratorSource
{
    /** A constant for side values that denotes no side. */
    public static final int NO_SIDE = -1;
    
    /** A constant for side values that denotes the left side. */
    public static final int SIDE_LEFT = 1;
    
    /** A constant for side values that denotes the right side. */
    public static final int SIDE_RIGHT = 2;

    /** A constant for side values that denotes the top side. */
    public static final int SIDE_TOP = 4;

    /** A constant for side values that denotes the bottom side. */
    public static final int SIDE_BOTTOM = 8;
    
    /** A constant for side values that denotes the center. */
    public static final int SIDE_CENTER = 16;

    /**
     * A constant for side values that denotes the start.
     */
    public static final int SIDE_START = 32;
    
    /**
     * A constant for side values that denotes the end.
     */
    public static final int SIDE_END = 64;

    /**
     * Returns the positions for a given <code>GraphView</code>.
     * @param sourceGraph the <code>GraphView</code> for which to retrieve
     * positions.
     * @param sides the sides for which to retrieve positions, as a
     * combination of the side constants of this interface.
     * @return an <code>Iterator</code> over the positions.
     */
    public Iterator iteratePositions (GraphView sourceGraph, int sides);
    
    /**
     * Returns the candidates for a given <code>GraphView</code>.
     *
     * @param sourceGraph the <code>GraphView</code> for which to retrieve
     * candidates.
     * @param sides Compares to <code>iteratePositions</code>.
     * @return an Iterator over the candidates.
     */
    public Iterator iterateCandidates (
        GraphView sourceGraph,
        int sides);
}
