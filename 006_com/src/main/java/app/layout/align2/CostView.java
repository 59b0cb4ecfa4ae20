/*
 * Wraps a spacing provider so that getDouble returns at least the owner's label overhang for the
 * node on the chosen side, while every other lookup goes to the delegate unchanged.
 */
package app.layout.align2;

import app.linked.DataProvider;
import app.linked.Node3;

/**
 * Returns the delegate's distance, raised to the label overhang of the node on one side.
 */
final class CostView implements DataProvider {
    CostView(DelegatingLayouter aFico, DataProvider aMinDistance, boolean aFlag) {
        owner = aFico;
        delegate = aMinDistance;
        leftSide = aFlag;
    }

    public Object getObject(Object aNode) {
        return delegate.getObject(aNode);
    }

    public boolean getBoolean(Object aNode) {
        return delegate.getBoolean(aNode);
    }

    public double getDouble(Object aNode) {
        // A delegate spacing of 5 with an overhang of 8 yields 8.
        return Math.max(delegate.getDouble(aNode), owner.computeSpacing((Node3) aNode, leftSide));
    }

    public int getInt(Object aNode) {
        return delegate.getInt(aNode);
    }

    DataProvider delegate;
    boolean leftSide;
    private final DelegatingLayouter owner;
}
