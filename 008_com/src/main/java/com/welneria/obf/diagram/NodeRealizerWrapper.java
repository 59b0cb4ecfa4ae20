/*
 * Graph node that carries a NodeRealizer and registers itself as that realizer's owner. It
 * resolves into another GraphView by creating a node from the realizer's target and reports its
 * first label text as its string form.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.Graph;
import com.welneria.obf.diagram.base.Node2;

class NodeRealizerWrapper extends Node2 {

    NodeRealizer realizer;

    protected NodeRealizerWrapper(GraphView graph, NodeRealizer realizer) {
        super(graph);
        // A null realizer is allowed and leaves the field unset; resolveTarget then needs a
        // realizer when the target is a GraphView.
        if (realizer != null) {
            this.realizer = realizer;
            realizer.setOwner(this);
        }
    }

    public GraphView getGraph() {
        return (GraphView) getOwner();
    }

    public Node2 resolveTarget(Graph target) {
        // A GraphView target gets a node built from the realizer's target; other graphs use the
        // base behaviour.
        if (target instanceof GraphView) {
            return ((GraphView) target).createNodeFromRealizer(realizer.getTarget());
        }
        return super.resolveTarget(target);
    }

    public String toString() {
        String label;

        // The label text is used only when the realizer has at least one label and the text is
        // non-empty; otherwise the base string is returned.
        if (realizer != null && realizer.getLabelCount() > 0) {
            label = realizer.getLabelText();
            if (label != null && label.length() > 0) {
                return label;
            }
        }

        return super.toString();
    }
}
