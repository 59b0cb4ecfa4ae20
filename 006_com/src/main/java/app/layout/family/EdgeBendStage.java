/*
 * Runs the wrapped core layouter and then, when FamilyTreeLayouter.canUseFamilyLayoutOf accepts
 * the settings given at construction, walks each node's out-edges and stores the bend position the
 * graph reports for each edge in an edge map. getEdgeBend reads from that map, so it only returns
 * positions once doLayout has run on a graph holding the edge.
 */
package app.layout.family;

import app.geom.Point2;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.NodeCursor;
import graph.transform.DataFactory;

class EdgeBendStage extends AbstractLayouter {
    private final FamilyTreeLayouter settings;
    /**
     * Filled only by doLayout and read by getEdgeBend, which casts each entry to Point2, so
     * nothing but bend positions may be stored here.
     */
    private EdgeMap edgeBends;

    EdgeBendStage(FamilyTreeLayouter tango, Layouter coreSlot) {
        super(coreSlot);
        this.settings = tango;
        this.edgeBends = DataFactory.createEdgeMap();
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public Point2 getEdgeBend(Edge edge) {
        return (Point2) edgeBends.getObject(edge);
    }

    public void doLayout(LayoutGraph graph) {
        int hs = FamilyTreeLayouter.tickCount;
        // The core must run first, because the positions copied below are the ones it leaves in
        // the graph.
        getCore().doLayout(graph);
        if (FamilyTreeLayouter.canUseFamilyLayoutOf(settings)) {
            // remember the bend position of every edge after the core layout
            NodeCursor nc = graph.getNodeCursor();
            while (nc.valid()) {
                EdgeCursor ec = nc.node().outEdges();
                while (true) {
                    if (ec.valid()) {
                        Edge e = ec.edge();
                        edgeBends.setObject(e, graph.getBendPosition(e));
                        ec.next();
                        if (hs != 0) {
                            break;
                        }
                        continue;
                    }
                    nc.next();
                    break;
                }
                if (hs != 0) {
                    return;
                }
            }
        }
    }
}
