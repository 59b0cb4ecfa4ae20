/*
 * Runs a wrapped layouter with every edge marked true in the edge map detached, then reattaches
 * those edges. The owning inserter's isEdgesAdded flag decides both whether edges are detached and
 * whether they are restored, and a nonzero CircularLayouter.stopFlag cuts either loop short.
 */
package app.graph.layout;

import app.layout.AbstractLayouter;
import app.layout.Diagram;
import app.layout.Layouter;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;

class EdgeRemovingLayouter extends AbstractLayouter {
    private final LabelEdgeInserter owner;
	private final EdgeMap em;
    private final Layouter layouter;

    EdgeRemovingLayouter(LabelEdgeInserter insrtr, EdgeMap map, Layouter layouterCtx) {
		owner = insrtr;
        em = map;
        layouter = layouterCtx;
    }


    @Override
    public boolean canLayout(Diagram graph) {
        return true;
    }


    @Override
    public void doLayout(Diagram graph) {
        // The shared flag is read once, so changes during this call are not seen.
        int stopFlag = CircularLayouter.stopFlag;
        EdgeList removedEdges = new EdgeList();
        boolean isAr;

        // hides the marked edges, runs the layouter and decides whether to restore them
        hide: {
            if (owner.isEdgesAdded()) { // collect and remove edges
                for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
                    Edge crt = ec.edge();
                    isAr = em.getBoolean(crt);
                    if (stopFlag!=0)
                        break hide;
                    if (isAr) {
                        // The detached edges are kept so the same objects can be reattached below.
                        removedEdges.add(crt);
                        graph.detachEdge(crt);
                    }
                }
            }

            layouter.doLayout(graph);
            isAr = owner.isEdgesAdded();
        }

        // Restore removed edges
        if (isAr) {
            // Here isAr comes from the flag read after layout, or from the last edge checked if
            // the loop broke early.
            for (EdgeCursor ec = removedEdges.cursor(); ec.valid(); ec.next()) {
                graph.attachEdge(ec.edge());
                if (stopFlag!=0)
					return;
            }
        }
    }

}
