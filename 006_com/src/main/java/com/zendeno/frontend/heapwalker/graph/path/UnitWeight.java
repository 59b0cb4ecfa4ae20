/*
 * Gives every edge a cost of 1, so ReferenceGraph's shortest-path searches return the path with
 * the fewest edges; getBoolean always answers false.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import app.linked.DataProvider;

final class UnitWeight implements DataProvider {
    @Override
    public double getDouble(Object value) {
        return 1.0;
    }

    @Override
    public Object get(Object value) {
        return Double.valueOf(1.0);
    }

    @Override
    public int getInt(Object value) {
        return 1;
    }

    @Override
    public boolean getBoolean(Object value) {
        return false;
    }
}
