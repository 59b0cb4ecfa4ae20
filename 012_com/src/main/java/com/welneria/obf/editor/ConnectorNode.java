/*
 * An edge of a Diagram that carries a BaseEdge state: the constructor attaches the state to the
 * edge and onRemove detaches it.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.model.Edge;
import com.welneria.obf.graph.model.Graph;
import com.welneria.obf.graph.model.Node;

class ConnectorNode extends Edge {

    /**
     * Stays null when constructed with a null state, and then nothing is attached.
     */
    BaseEdge state;

    protected ConnectorNode (Diagram d, Node source, Edge sourceRef, Node target, Edge targetRef, int sourceDir, int targetDir, BaseEdge state) {
        super(d, source, sourceRef, target, targetRef, sourceDir, targetDir);

        if (state != null) {
            this.state = state;
            state.attach(this);
        }

    }


    public Diagram getDiagram () {
        return (Diagram) getGraph();
    }

    /**
     * Copies this edge into the given graph.
     *
     */
    public Edge copy (Graph gr, Node source, Node target) {

        // Copied into another Diagram, the edge keeps a copy of its state but drops edge
        // references and directions (null, 0); other graphs use the superclass copy.
        if (gr instanceof Diagram) {

            return new ConnectorNode((Diagram) gr,
                source, null, target, null, 0, 0, state.copy());

        } else {
            return super.copy(gr, source, target);
        }

    }

    protected void onRemove () {
        super.onRemove();

        if (state != null) {
            state.detach();
        }

    }

}
