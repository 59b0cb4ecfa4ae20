/*
 * Single-method interface: applySequence receives a layout graph, segment view, element lookup and
 * result sink.
 */
package app.curve.segment;

import app.layout.LayoutGraph;

public interface SequenceApplier{
    public abstract void applySequence(LayoutGraph graph, SegmentView node, ElementLookup edge, LayoutSink result);
}
