/*
 * Runs the hierarchic layout on a Nodes graph after hiding self-loops and repeated edges,
 * collecting the hidden edges in the list returned by getNodes. A repeated edge is any edge after
 * the first from a node to the same neighbour. After doLayout, each edge the context marks as
 * reversed has that flag and its context route copied onto the Nodes graph, and the flag is
 * cleared in the context. The layouter's candidates are then appended to the same list.
 */
package layout.graph.route;

import layout.hierarchic.AlgorithmContext;
import layout.hierarchic.HierarchicLayouter;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

/**
 * Layouter that first takes out self-loops and parallel edges
 * and collects them together with the layouter's candidate edges.
 */
public class LayoutRunner extends HierarchicLayouter implements CandidateHolder {
    
    private EdgeList nodes = new EdgeList();
    private Graph graph2;

    public EdgeList getNodes() {
        return nodes;
    }
    
    public void layout(Nodes graph) {
        this.graph2 = graph.getGraph();
        AlgorithmContext ctx = new AlgorithmContext(graph2);
        // The list is cleared at the start of each run, so getNodes reflects only the latest
        // layout.
        nodes.clear();
        removeLoops();
        collapseChains();
        // The sequencer is set before doLayout so the layout uses the group-tree ordering of this
        // graph.
        sequencer = new SequenceLayout(graph.getGraph(), graph.getOrdering());
        doLayout(ctx);
        EdgeCursor ec = graph2.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            if (ctx.isReversed(e)) {
                graph.setReversed(e, true);
                ctx.setReversed(e, false);
                graph.setRoute(e, ctx.getRoute(e));
            }
            ec.next();
        }
        nodes.addAll(candidates());
        ctx.dispose();
    }
    
    private void removeLoops() {
        EdgeCursor ec = graph2.edges();
        while (ec.ok()) {
            if (ec.edge().isSelfLoop()) {
                nodes.append(ec.edge());
                graph2.hideEdge(ec.edge());
            }
            ec.next();
        }
    }
    
    private void collapseChains() {
        TypedStore data = graph2.createNodeMap();
        NodeCursor nc = graph2.nodes();
        while (nc.ok()) {
            Node3 parent = nc.node();
            EdgeCursor ec = parent.edges();
            Edge edge = null;
            boolean hasNext = false;
            // keep the first edge to each neighbour, take out the others
            while (true) {
                if (!hasNext) {
                    if (!ec.ok()) {
                        break;
                    }
                    edge = ec.edge();
                    hasNext = true;
                }
                Node3 child = edge.opposite(parent);
                Edge first = (Edge) data.get(child);
                if (first != edge) {
                    if (first == null) {
                        data.set(child, edge);
                    } else {
                        nodes.append(edge);
                        graph2.hideEdge(edge);
                    }
                }
                ec.next();
                hasNext = false;
            }
            // The entries for every neighbour reached through this node's edges are reset, so the
            // map is clean for the next node.
            ec = parent.edges();
            while (ec.ok()) {
                Edge edge2 = ec.edge();
                data.set(edge2.opposite(parent), null);
                ec.next();
            }
            nc.next();
        }
        graph2.disposeNodeMap(data);
    }
    
}
