package com.zendeno.frontend.heapwalker.graph.path;

import graph.transform.aa;

/**
 * Edge weight function that gives every edge a cost of 1.0, so shortest path means fewest edges.
 */
final class UnitWeight extends aa {
    @Override
    public double a(Object value) {
        return 1.0;
    }
}
