/*
 * Builds a structural copy of a graph and keeps lookups both ways between each original node or
 * edge and its copy, so values can be carried between the two. The constructor fills copies
 * (original to copy) and originals (copy to original), and nodes and edges share those maps. The
 * map methods move int or double values across through these lookups. If LayoutSnapshot.aborted is
 * set during construction, the copy stays partial.
 */
package app.metrics;

import app.graph.BendCursor;
import app.graph.Config;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodePredicate;

import java.util.HashMap;
import java.util.Map;

class ContractedGraph extends GraphObject {
    Map copies;
    Map originals = new HashMap();

    public ContractedGraph(GraphObject graphObject) {
        super();
        this.copies = new HashMap();
        NodeCursor cursor = graphObject.nodes();
        while (cursor.ok()) {
            Node2 node = createNode();
            this.originals.put(node, cursor.node());
            this.copies.put(cursor.node(), node);
            cursor.next();
            if (LayoutSnapshot.aborted) {
                return;
            }
        }
        // Edges are copied only after all nodes, so both endpoints already have copies to look up.
        EdgeCursor cursor2 = graphObject.edges();
        while (cursor2.ok()) {
            Edge edge = cursor2.edge();
            Edge edge2 = createEdge((Node2) this.copies.get(edge.source()), (Node2) this.copies.get(edge.target()));
            this.originals.put(edge2, edge);
            this.copies.put(edge, edge2);
            cursor2.next();
            if (LayoutSnapshot.aborted) {
                return;
            }
        }
    }

    public Node2 toCopy(Node2 node) {
        return (Node2) this.copies.get(node);
    }

    public Node2 toOriginal(Node2 node) {
        return (Node2) this.originals.get(node);
    }

    public Edge toCopy(Edge edge) {
        return (Edge) this.copies.get(edge);
    }

    public Edge toOriginal(Edge edge) {
        return (Edge) this.originals.get(edge);
    }

    /**
     * Each cursor item is looked up as an original: the int is read at its copy and written to
     * target under the original itself.
     */
    public void mapWeightsToCopies(BendCursor bendCursor, NodePredicate values, Config target
) {
        while (bendCursor.ok()) {
            Object item = bendCursor.current();
            bendCursor.next();
            target.setInt(item, values.getInt(this.copies.get(item)));
            if (LayoutSnapshot.aborted) {
                return;
            }
        }
    }

    /**
     * Each cursor item is treated as a copy: its original supplies the int and the copy is the key
     * in target; mapEdgeWeights does the same with doubles.
     */
    public void mapNodeWeights(BendCursor bendCursor, NodePredicate values, Config target
) {
        while (bendCursor.ok()) {
            Object item = bendCursor.current();
            bendCursor.next();
            target.setInt(item, values.getInt(this.originals.get(item)));
            if (LayoutSnapshot.aborted) {
                return;
            }
        }
    }

    public void mapEdgeWeights(BendCursor bendCursor, NodePredicate values, Config target
) {
        while (bendCursor.ok()) {
            Object item = bendCursor.current();
            bendCursor.next();
            target.setDouble(item, values.getDouble(this.originals.get(item)));
            if (LayoutSnapshot.aborted) {
                return;
            }
        }
    }

    /**
     * Translates copy edges back to their originals in the same order, returning the partial list
     * if aborted.
     */
    public EdgeList mapEdges(EdgeList copyEdges) {
        EdgeList list = new EdgeList();
        EdgeCursor cursor = copyEdges.edges();
        while (cursor.ok()) {
            Edge edge = cursor.edge();
            cursor.next();
            list.add(toOriginal(edge));
            if (LayoutSnapshot.aborted) {
                return list;
            }
        }
        return list;
    }
}
