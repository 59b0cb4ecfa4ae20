/*
 * Moves the label lists kept per edge in labelMap onto the edges of each edge's route. process
 * walks the given edges and, for each one that has labels and a route, spreads those labels over
 * the route edges. It also creates a node map, registers it under dataKey, and takes the label
 * model from the first labelled edge. At the end it registers itself with the context. distribute
 * splits the labels by their low three flag bits and stores the parts back into the same map.
 */
package layout.graph.route;

import app.layout.Diagram;
import app.layout.LabelInfo;
import app.layout.LocalizedStrings;
import app.layout.orthogonal.support.PairList;
import layout.hierarchic.AlgorithmContext;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Distributes edge labels over the edges of their routes.
 */
public class EdgeSorter extends PairList {
    
    public EdgeSorter(EdgeMap cache) {
        // The given map is used in place: labels are read from it and the split lists are written
        // back into it, keyed by route edges.
        labelMap = cache;
    }
    
    public void prepare(AlgorithmContext ctx,
        DataProvider ports) {
    }
    
    public void process(Nodes g, AlgorithmContext ctx,
            DataProvider ports, EdgeList edges) {
        LabelInfo ls;
        context = ctx;
        diagram = (Diagram) ctx.getGraph();
        nodeMap = diagram.createNodeMap();
        model = null;
        diagram.addDataProvider(dataKey, nodeMap);
        EdgeCursor ec = edges.edges();
        while (ec.ok()) {
            Edge e1 = ec.edge();
            ArrayList labels = (ArrayList) labelMap.get(e1);
            if (labels != null && !labels.isEmpty()) {
                EdgeList internals = g.getRoute(e1);
                if (internals != null) {
                    // For a reversed edge, inner edges are dropped from the returned route list
                    // before labels are spread, so only the remaining edges receive labels.
                    if (g.isReversed(e1)) {
                        removeInnerEdges(internals, g);
                    }
                    distribute(e1, internals.toEdgeArray());
                }
                // model is taken only once, from the first labelled edge whose label layouts are
                // non-empty; later edges do not change it.
                if (model == null) {
                    LabelInfo[] lss = diagram.getLabelLayouts((Object) e1);
                    if (lss != null && lss.length > 0) {
                        ls = lss[0];
                        model = ls.getModel();
                    }
                }
            }
            ec.next();
        }
        ctx.register(this);
    }

    private void removeInnerEdges(EdgeList internals, Nodes g) {
        EdgeCursor ec = internals.edges();
        while (ec.ok()) {
            if (g.isInner(ec.edge())) {
                internals.removeAt(ec);
            }
            ec.next();
        }
    }

    private void distribute(Edge e, Edge[] routes) {
        ArrayList labels = (ArrayList) labelMap.get(e);
        if (labels == null || labels.isEmpty() || routes.length == 0) {
            return;
        }
        // A single-edge route receives the whole original list, unsplit.
        if (routes.length == 1) {
            labelMap.set(routes[0], labels);
            return;
        } else {
            ArrayList first = new ArrayList();
            ArrayList middle = new ArrayList();
            ArrayList last = new ArrayList();
            for (Iterator i = labels.iterator(); i.hasNext();) {
                LocalizedStrings label = (LocalizedStrings) i.next();
                // The low three flag bits pick a slot: 1 goes to the first route edge, 2 to the
                // last, and any other value (0 or 3 to 7) to the middle.
                int mode = label.getFlags() & 7;
                if (mode == 1) {
                    first.add(label);
                } else if (mode == 2) {
                    last.add(label);
                } else {
                    middle.add(label);
                }
            }
            // With two route edges there is no separate middle edge, so the middle and last labels
            // share the second edge.
            if (routes.length == 2) {
                e = routes[0];
                labelMap.set(e, first);
                middle.addAll(last);
                e = routes[1];
                labelMap.set(e, middle);
                return;
            } else {
                Edge eb = routes[0];
                Edge ee = routes[routes.length - 1];
                // The middle index is (length + 1) / 2 - 1, so three edges give index 1, four give
                // 1 and five give 2.
                Edge em = routes[(routes.length + 1) / 2 - 1];
                labelMap.set(eb, first);
                labelMap.set(ee, last);
                labelMap.set(em, middle);
                return;
            }
        }
    }

}
