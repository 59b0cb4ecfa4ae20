package com.zendeno.core.util.collections.intervals;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * Growable list of int values: the ids aggregated on a call tree node, or the boundaries of a
 * thread's intervals in ascending order.
 */
public class Intervals extends IntArrayList {

    public int getBoundary(int index) {
        return getInt(index);
    }
}
