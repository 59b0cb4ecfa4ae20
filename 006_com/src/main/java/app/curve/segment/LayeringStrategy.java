/*
 * Declares a layering strategy: an order test between two nodes, relabelling from old to new
 * labels, a comparator built from target port lists and labels, downward and upward propagation
 * with an optimize flag, layering, and reset.
 */
package app.curve.segment;

import app.linked.ChainList;
import app.linked.Graph;
import app.linked.Node;

import java.util.Comparator;

interface LayeringStrategy {
    public boolean isBefore(Graph sourceGraph, Node a, Node b);

    public void relabel(Graph sourceGraph, int[] newLabels, int[] oldLabels);

    public Comparator createComparator(Graph sourceGraph,
            final ChainList[] targetPorts, final int[] labels);

    public void propagateDown(Graph sourceGraph, ElementLookup lookup,
            boolean optimize);

    public void propagateUp(Graph sourceGraph, ElementLookup lookup,
            boolean optimize);

    public void layer(Graph sourceGraph, SegmentView segmentView,
            ElementLookup lookup);

    public void reset();
}
