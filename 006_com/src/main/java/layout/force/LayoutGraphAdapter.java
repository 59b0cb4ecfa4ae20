/*
 * Maps keys to elements of the graph held in the provider's current layout data, then fetches
 * their layout state, metrics and layout visuals. Lookups go through getGraph, so while the
 * provider has no layout data the find methods and layout getters return null. Null keys throw
 * NullPointerException.
 */
package layout.force;

import app.layout.LayoutMapper;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Looks up layout nodes and layout edges by casting the given objects to
 * <code>Node3</code> and <code>Edge</code>.
 * <p>
 * Resolves keys to elements of the provider's current graph and looks up their layout data. Every
 * lookup yields null while the provider has no layout data.
 */
public class LayoutGraphAdapter extends GraphAdapterBase {

    public LayoutGraphAdapter(LayoutDataProvider provider) {
        this.provider = provider;
    }

    /**
     * Casts without a check, so a key that is not a Node3 fails with ClassCastException.
     */
    @Override
    public LayoutNode lookupNode(ForceDirectedLayouter graphic, Object node) {
        return graphic.getLayoutNode((Node3) node);
    }

    @Override
    public LayoutEdge lookupEdge(ForceDirectedLayouter graphic, Object edge) {
        return graphic.getLayoutEdge((Edge) edge);
    }

    public LayoutMapper getGraph() {
        LayoutData data = this.provider.getLayoutData();
        return data == null ? null : (LayoutMapper)data.getGraph();
    }

    public Node3 findNode(Object key) {
        if (key == null) {
            throw new NullPointerException("Node must not be null");
        } else {
            LayoutMapper graph = this.getGraph();
            return graph == null ? null : graph.getNodeForKey(key);
        }
    }

    public Edge findEdge(Object key) {
        if (key == null) {
            throw new NullPointerException("Edge must not be null");
        } else {
            LayoutMapper graph = this.getGraph();
            return graph == null ? null : graph.getEdgeForKey(key);
        }
    }

    /**
     * A NullPointerException from the lookup, including one caused by missing layout data, becomes
     * a null result.
     */
    public LayoutState getNodeLayout(Node3 node) {
        Node3 mapped = this.findNode(node);
        // Elements whose graph is null are treated as not found.
        if (mapped != null && mapped.getGraph() != null) {
            LayoutData data = this.provider.getLayoutData();

            try {
                return data.getNodeLayout(mapped);
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public LayoutMetrics getEdgeLayout(Edge edge) {
        Edge mapped = this.findEdge(edge);
        if (mapped != null && mapped.getGraph() != null) {
            LayoutData data = this.provider.getLayoutData();

            try {
                return data.getEdgeLayout(mapped);
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Takes the direct path only when the key is already an edge of the current graph and
     * loopGuard is 0. In every other case it resolves the key through findEdge, which throws on a
     * null key.
     */
    public LayoutEdge getEdgeVisual(ForceDirectedLayouter layouter, Object key) {
        Edge edge;
        if (key instanceof Edge && ((Edge)key).getGraph() == this.getGraph()) {
            edge = (Edge)key;
            if (ForceDirectedLayouter.loopGuard == 0) {
                return layouter.getLayoutEdge(edge);
            }
        }

        edge = this.findEdge(key);
        return layouter.getLayoutEdge(edge);
    }

    /**
     * Follows the same path as getEdgeVisual, except that a key that cannot be resolved returns
     * null instead of being passed to the layouter.
     */
    public LayoutNode getNodeVisual(ForceDirectedLayouter layouter, Object key) {
        Node3 node;
        if (key instanceof Node3 && ((Node3)key).getGraph() == this.getGraph()) {
            node = (Node3)key;
            if (ForceDirectedLayouter.loopGuard == 0) {
                return layouter.getLayoutNode(node);
            }
        }

        node = this.findNode(key);
        if (node == null) {
            return null;
        } else {
            return layouter.getLayoutNode(node);
        }
    }

}
