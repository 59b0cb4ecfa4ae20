package app.graph.layout;

import app.layout.AbstractLayouter;
import app.layout.Diagram;
import app.layout.LayoutStage;
import app.layout.Layouter;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.util.HashMap;

/**
 * Connects nodes that share a group id with temporary edges while the inner
 * layouter runs, and removes these edges afterwards.
 */
class LabelEdgeInserter extends AbstractLayouter {

    LayoutStage innerLayouter;
    /**
     * Specifies whether or not the temporarily inserted edges are hidden
     * from the wrapped layouter.
     */
    private boolean edgesAdded = false;

	/**
     * Return whether or not the temporarily inserted edges are hidden
     * from the wrapped layouter.
     *
     * @return <CODE>true</CODE> if the edges are hidden, <CODE>false</CODE> otherwise.
     */
    boolean isEdgesAdded() {
		return edgesAdded;
	}

	/**
     * Set whether or not the temporarily inserted edges are hidden
     * from the wrapped layouter.
     *
     * @param edgesAdded specifies whether or not the edges are hidden.
     */
    void setEdgesAdded(boolean edgesAdded) {
		this.edgesAdded = edgesAdded;
	}

	public LabelEdgeInserter(LayoutStage layouter) {
        this.innerLayouter = layouter;
    }


    @Override
    public boolean canLayout(Diagram graph) {
        return true;
    }


    @Override
    public void doLayout(Diagram graph) {
        int stopFlag = CircularLayouter.stopFlag;
        EdgeMap em = graph.edgeMap();
        EdgeList addedEdges = new EdgeList();

        // With no group data provider, no edges are inserted and the inner layout still runs.
        DataProvider groups = graph.dataProvider(Nodes.GROUP_KEY);
        if (groups != null) {
            // Maps each group id to the first node seen with it. Later members are joined to that
            // node, so group A, B, C gets edges B–A and C–A. Null ids are skipped.
            HashMap seenIds = new HashMap();
            for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
                Node3 v = nc.node();
                Object id = groups.get(v);
                if (id != null) {
                    if (seenIds.containsKey(id)) {
                        Node3 other = (Node3) seenIds.get(id);
                        // No edge is added when v.edgeTo(other) already finds one.
                        if (v.edgeTo(other) == null) {
                            Edge e = graph.createEdge(v, other);
                            // The mark tells inserted edges apart from existing ones;
                            // EdgeRemovingLayouter reads the same map.
                            em.setBoolean(e, true);
                            addedEdges.add(e);
                            if (stopFlag != 0)
                                seenIds.put(id, v);
                        }
                    } else {
                        seenIds.put(id, v);
                    }
                }
				if (stopFlag!=0)
				    break;
			}
        }

        // Get layout in the appropriate context
        Layouter oldCtx = currentLayouter();
        // Calls from the inner stage to its layouter go through the wrapper, which can hide the
        // marked edges and then hand off to the previous context.
        EdgeRemovingLayouter erl = new EdgeRemovingLayouter(this, em, oldCtx);
        innerLayouter.setLayouter(erl);
        innerLayouter.doLayout(graph);

        // Remove added edges again
        for (EdgeCursor ec = addedEdges.cursor(); ec.valid(); ec.next()) {
            // Inserted edges are removed only after the inner layout has finished, so they shape
            // that layout but never remain in the graph.
            graph.removeEdge(ec.edge());
			if (stopFlag != 0)
				return;
		}
        graph.setEdgeMap(em);
        // Restores the context replaced at the start, so the inner stage can be reused with its
        // earlier layouter.
        innerLayouter.setLayouter(oldCtx);
    }

}

/* vi:set ts=4 sts=4 sw=4 et!:
 */
