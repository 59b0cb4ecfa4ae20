package app.layout3;

import app.tree.GraphEditorHelper;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import graph.transform.CopyFactory;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The <code>AdjacentEdgeSelector</code> collects the selected nodes (if
 * enabled) together with the nodes reached from them by repeated neighbor
 * lookups, and the edges that connect any two of the collected nodes.
 */
public class AdjacentEdgeSelector extends ModeOneLayoutBase {

    private boolean includeSelected = true;

   
    /**
     * Create a new <code>AdjacentEdgeSelector</code>.
     * 
     * @param sourceGraph
     *            The model graph.
     */
    public AdjacentEdgeSelector(Graph sourceGraph) {
        this(sourceGraph, sourceGraph.getCopyFactory());
    }

    /**
     * Create a new <code>AdjacentEdgeSelector</code>.
     * 
     * @param sourceGraph
     *            The model graph.
     * @param cf
     *            The CopyFactory to be used for copying items.
     */
    public AdjacentEdgeSelector(final Graph sourceGraph, final CopyFactory cf) {
        this(sourceGraph, cf, ((Graph) cf.getGraph()));
    }

    /**
     * Create a new <code>AdjacentEdgeSelector</code>.
     * 
     * @param sourceGraph
     *            The model graph.
     * @param cf
     *            The CopyFactory to be used for copying items.
     * @param destGraph
     *            The graph that receives the copies.
     */
    public AdjacentEdgeSelector(final Graph sourceGraph, final CopyFactory cf,
            final Graph destGraph) {
        super(sourceGraph, cf, destGraph);
    }

    public boolean isIncludeSelected() {
        return includeSelected;
    }

    public void setIncludeSelected(final boolean includeSelected) {
        this.includeSelected = includeSelected;
    }

    protected void updateSelection() {
        // An empty selection or a missing controller returns before addTo, leaving the result
        // untouched.
        if (selected.isEmpty()) {
            return;
        }

        GraphEditorHelper helper = getModelGraph().getController();

        if (helper == null) {
            return;
        }

        Set nodeSet = new HashSet();
        Set edgeSet = new HashSet();

        // When this is false, the seeds are still expanded but are collected only if a neighbor
        // lookup reaches them again.
        if (isIncludeSelected()) {
            nodeSet.addAll(selected);
        }

        Set current = new HashSet();
        Set next = new HashSet();
        // The selection is cast to Node3 below, so it has to hold nodes.
        current.addAll(selected);

        // Each round replaces every node with its neighborOf result, dropping nulls. The loop ends
        // once a round yields no non-null neighbor.
        while (!current.isEmpty()) {
            for (Iterator i = current.iterator(); i.hasNext();) {
                next.add(helper.neighborOf( ((Node3) i.next())));
            }

            next.remove( null);
            nodeSet.addAll(next);
            // current is cleared before the swap so that it becomes an empty next for the
            // following round.
            current.clear();

            Set temp = current;
            current = next;
            next = temp;
        }

        for (Iterator i = nodeSet.iterator(); i.hasNext();) {
            Node3 node = (Node3) i.next();

            for (EdgeCursor ec = node.edgeCursor(); ec.hasCurrent(); ec
                    .advance()) {
                Edge e = ec.currentEdge();

                // An edge is kept only when both of its ends were collected. It is seen from both
                // ends, and the set removes the duplicate.
                if (nodeSet.contains( e.opposite(node))) {
                    edgeSet.add(e);
                }
            }
        }

        Vector2.addTo(nodeSet, edgeSet);
    }
}
