package app.diagram.route;

import app.geom.Box2;
import app.geom.Outline;
import app.geom.Visitor;
import app.layout.LabelLayoutInfo;
import app.layout.LayoutGraph;
import app.layout.Node2;
import app.layout.NodeLabel;
import app.layout.NodeLabel2;
import app.layout.NodeLayout;
import app.layout.PlacedLabel;
import app.layout.align.GroupHelper;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Visitor used in labeling to penalize labels overlapping nodes, unless
 * the label lies inside a node of the group of its own node or edge.
 */
class PlacementChecker implements Visitor
{
    // store the group helper
    GroupHelper constraints;
    // store the reference to the graph (used for finding the corresponding nodes)
    LayoutGraph graph;

    /**
     * Default constructor with the graph and the group helper as parameters.
     * @param graph the graph used for labeling.
     * @param posConstraints the group helper.
     */
    public PlacementChecker(LayoutGraph graph, GroupHelper posConstraints)
    {
        constraints = posConstraints;
        this.graph = graph;
    }

    /**
     * Either argument may be the label. Pairs that are not one label and one NodeBounds are
     * ignored.
     */
    public void visit(Object o1, Object o2)
    {
        Node2 n = null;

        // find out which one of o1 and o2 is the label (Node2)
        // and which one is a NodeBounds object
        Node3 node = null;

        if (o1 instanceof Node2)
            n = ((Node2) o1);
        else if (o1 instanceof NodeBounds)
            node = ((NodeBounds) o1).node;
        if (o2 instanceof Node2)
            n = ((Node2) o2);
        else if (o2 instanceof NodeBounds)
            node = ((NodeBounds) o2).node;
        if ((n == null) || (node == null)) return;
        // nothing to do if the label does not touch the node
        if (!Outline.nearlyEquals(n.getOutline(), graph.outlineOf(node), 0.001))
            return;
        // fixed node labels are left alone
        if (n instanceof NodeLabel)
            if (((NodeLabel) n).isFixed()) return;
        // node labels
        if (n instanceof NodeLabel)
        {
            // Without a group helper no label can be excused, so every overlap is penalized.
            if (constraints == null)
            {
                // The penalty is set, not added, so overlapping several nodes still gives 1.0.
                n.setPenalty(1.0);

                return;
            }
            // grouped labels can override the penalty case (if they
            // are located inside one of the other grouped nodes)
            else if (!constraints.isGrouped(node))
            {
                // the node is not involved in any group - apply the penalty
                n.setPenalty(1.0);

                return;
            }
            // no penalty if the label lies inside the node and the node is
            // in the group of the label's own node
            NodeLayout nb = graph.boundsOf(node);
            Box2 nlb = ((NodeLabel) n).bounds();
            // This assumes a NodeLabel is anchored by a NodeLabel2. The walk starts at the label's
            // own node and follows nextInGroup until it returns null.
            Node3 posNode = graph.nodeOf(((NodeLabel2) ((NodeLabel) n).getAnchor()));

            for (; posNode != null; posNode = constraints.nextInGroup(posNode))
            {
                if (posNode != node) continue;
                // Containment is inclusive: a label whose border coincides with the node's border
                // counts as inside. Example: a node at x=0 with width 50 contains a label at x=10
                // with width 40, which ends at 50.
                if ((nb.getX() <= nlb.getOriginX()) && (nb.getY() <= nlb.getOriginY()) &&
                        ((nb.getX() + nb.getWidth()) >= (nlb.getOriginX() + nlb.getWidth())) &&
                        ((nb.getY() + nb.getHeight()) >= (nlb.getOriginY() + nlb.getHeight()))) return;
            }

            n.setPenalty(1.0);

            return;
        }
        // check with the group of edges...
        if (n instanceof PlacedLabel)
        {
            // if constraints are not present, apply the penalty and return
            if (constraints == null)
            {
                n.setPenalty(1.0);

                return;
            }
            else if (!constraints.isGrouped(node))
            {
                n.setPenalty(1.0);

                return;
            }

            PlacedLabel pl = (PlacedLabel) n;
            Edge e = graph.edgeOf(((LabelLayoutInfo) pl.getAnchor()));
            NodeLayout nb = graph.boundsOf(node);
            Box2 plb = pl.bounds();
            // check if the label lies inside the node and the node is in the
            // group following the edge's source
            Node3 edgeNode = constraints.nextInGroup(e.source());

            // The walk starts at the node after the source, so the source itself is only checked
            // if the chain leads back to it.
            for (; edgeNode != null; edgeNode = constraints.nextInGroup(edgeNode))
            {
                if (edgeNode != node) continue;

                if ((nb.getX() <= plb.getOriginX()) && (nb.getY() <= plb.getOriginY()) &&
                        ((nb.getX() + nb.getWidth()) >= (plb.getOriginX() + plb.getWidth())) &&
                        ((nb.getY() + nb.getHeight()) >= (plb.getOriginY() + plb.getHeight()))) return;
            }
            // check with the target group
            edgeNode = constraints.nextInGroup(e.target());

            // The target chain is tried only after the source chain found no containing node.
            // Success in either chain excuses the label.
            for (; edgeNode != null; edgeNode = constraints.nextInGroup(edgeNode))
            {
                if (edgeNode != node) continue;

                if ((nb.getX() <= plb.getOriginX()) && (nb.getY() <= plb.getOriginY()) &&
                        ((nb.getX() + nb.getWidth()) >= (plb.getOriginX() + plb.getWidth())) &&
                        ((nb.getY() + nb.getHeight()) >= (plb.getOriginY() + plb.getHeight()))) return;
            }
            // no groups can override the option for n - apply the penalty
            n.setPenalty(1.0);

            return;
        }

        // Labels that are neither NodeLabel nor PlacedLabel are always penalized when they touch a
        // node.
        n.setPenalty(1.0);

    }
}
