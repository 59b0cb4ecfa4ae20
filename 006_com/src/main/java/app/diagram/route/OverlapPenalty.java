package app.diagram.route;

import app.geom.Outline;
import app.geom.Visitor;
import app.layout.LabelLayoutInfo;
import app.layout.LayoutGraph;
import app.layout.Node2;
import app.layout.PortConstraintKeys;
import app.linked.DataProvider;
import app.linked.Edge;

/**
 * Visitor that marks labels whose outline intersects an edge segment.
 * Intersections with the label's own edge are ignored and, if requested,
 * intersections with edges sharing a source or target group with the
 * label's edge.
 */
class OverlapPenalty implements Visitor {
    // store the reference of the graph (used for finding the corresponding
    // edge of a label)
    LayoutGraph graph;
    // flag for specifying whether to ignore intersections with edges of the same group
    boolean checkEdges;

    /**
     * Default constructor with the graph and a flag as parameters.
     * @param graph the graph used for labeling (needed to identify
     * edges of labels attached to an edge).
     * @param checkEdges flag for specifying whether to ignore
     * intersections with edges of the same group.
     */
    OverlapPenalty(LayoutGraph graph, boolean checkEdges) {
        this.checkEdges = checkEdges;
        this.graph = graph;
    }

    /**
     * Either argument may be the label, since the sweep passes pairs in no fixed order. Pairs that
     * are not one label and one edge segment are ignored.
     */
    public void visit(Object o1, Object o2) {
        Node2 n = null;
        EdgeSegment e = null;

        // find out which one of o1 and o2 is the label and which one
        // is the edge segment
        if (o1 instanceof Node2)
            n = ((Node2) o1);
        else if (o1 instanceof EdgeSegment) 
            e = ((EdgeSegment) o1);
        // o2 is checked after o1. If both are labels or both are segments, o2 overwrites the same
        // variable, the other stays null, and the pair is skipped.
        if (o2 instanceof Node2)
            n = ((Node2) o2);
        else if (o2 instanceof EdgeSegment)
            e = ((EdgeSegment) o2);
        if ((n == null) || (e == null)) return;
        
        // ignore edges sharing a group with the label's edge
        if (checkEdges && (e.getEdge() instanceof Edge)) {
            // get a data provider for the group attribute
            DataProvider dp = graph.providerFor(
                    PortConstraintKeys.sourceGroupKey);

            // check the source group value for the edge
            Object edgeSourceGroupValue = dp.get(e.getEdge());
            // A null source group on the segment's edge never matches, so such edges go on to the
            // own-edge and overlap tests.
            if (edgeSourceGroupValue != null)
                if (edgeSourceGroupValue.equals(
                        dp.get(graph.edgeOf((LabelLayoutInfo) n.getAnchor())))) 
                    return;
            // check the target group value for the edge
            dp = graph.providerFor(
                    PortConstraintKeys.targetGroupKey);
            // The target group is checked separately. A match on either the source or the target
            // group is enough to ignore the intersection.
            Object edgeTargetGroupValue = dp.get(e.getEdge());
            if (edgeTargetGroupValue != null)
                if (edgeTargetGroupValue.equals(
                        dp.get(graph.edgeOf((LabelLayoutInfo) n.getAnchor())))) 
                    return;
        }
        // check if the label belongs to the edge - if TRUE, then
        // the intersection is ignored
        if (n.isFixed()) {
            // Only fixed labels anchored by a LabelLayoutInfo are matched against their own edge.
            // Every other label is tested against all segments.
            if (n.getAnchor() instanceof LabelLayoutInfo) {
                if (graph.edgeOf((LabelLayoutInfo) n.getAnchor()) == e.getEdge())
                    return;
            }
        }
        // now perform the overlap test
        if (Outline.nearlyEquals(n.getOutline(), e, 0.001)) {
            // The weight is set, not added, so several overlapping segments leave the same value
            // of 1.0.
            n.setWeight(1.0);
        }
    }
}
