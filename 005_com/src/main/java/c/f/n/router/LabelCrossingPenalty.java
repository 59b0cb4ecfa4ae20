/*
 * Builds a spatial index of edge label rectangles so that routes passing over labels can be
 * charged. addRoutes, when label crossing is enabled in the options, computes each label's bounds
 * grown by a fixed margin and adds them to the index with a per-label cost from a data provider,
 * defaulting to 1.0. storeLabelCosts later queries the index with a node's data and saves the
 * labels found and their costs on that node as two parallel lists.
 */
package c.f.n.router;

import lib.geom.Frame;
import lib.geom.Rect;
import lib.graph.Edge;
import lib.graph.EdgeCursor;
import lib.graph.Graph;
import lib.graph.NodePredicate;
import lib.layout.DecodeContext;
import lib.layout.EdgeLabel;
import lib.layout.Keys;
import lib.layout.LabelModel;
import lib.layout.NodeBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LabelCrossingPenalty extends LabelPenaltyBase {
    private static final double LABEL_MARGIN = 3d;
    /**
     * Set by addRoutes from the options; storeLabelCosts does nothing while it is false, so
     * addRoutes has to run first.
     */
    boolean enabled;

    public void addRoutes(RouterContext ctx, RegionIndex index) {
        boolean skipLoop = RouteOptions.debug;
        super.addRoutes(ctx, index);

        final RouteOptions opt = ctx.getOptions();
        enabled = opt.isLabelCrossingEnabled();
        if (!enabled) {
            return;
        }

        // Optional per-label cost factors; when the provider is absent each label costs 1.0.
        NodePredicate weights = ctx.getGraph().getDataProvider("y.layout.router.polyline.EdgeRouter.LABEL_CROSSING_COST_FACTOR_DPKEY");

        DecodeContext dc = ctx.getGraph();
        NodePredicate ignore = dc.getDataProvider(Keys.IGNORE_KEY);

        EdgeCursor iter = dc.edges();

        while (iter.ok()) {
            Edge edge = iter.edge();

            edgeBlock:
            {
                // Excluded edges contribute no labels, and labels flagged by the ignore provider
                // are skipped one by one.
                if (!opt.isExcluded(edge, (Graph) dc)) {
                    LabelModel model = dc.getLabelModel((Object) edge);
                    NodeBox source = dc.getNodeBox((Object) edge.source());
                    NodeBox target = dc.getNodeBox((Object) edge.target());

                    EdgeLabel[] labels = dc.getLabels((Object) edge);
                    for (int j = 0; j < labels.length; j++) {
                        EdgeLabel currentLabel = labels[j];
                        if (skipLoop) {
                            break edgeBlock;
                        }

                        if (ignore == null || !ignore.getBool(currentLabel)) {
                            final Rect labelBounds = labelBounds(currentLabel, model, source, target);

                            double cost = weights != null ?
                                    weights.getDouble(currentLabel) : 1.0;
                            index.add(labelBounds, new CostedEdge(currentLabel, cost));
                        }
                    }
                }

                iter.next();
            }
            if (skipLoop) break;
        }
    }

    /**
     * Places the label through its own model from its frame, the edge's label model and both end
     * node boxes, then pads the box by LABEL_MARGIN on every side; a 10 by 4 box at (0, 0) becomes
     * 16 by 10 at (-3, -3).
     */
    private static Rect labelBounds(EdgeLabel label, LabelModel array, NodeBox b1, NodeBox b2) {
        Frame Model = label.getLayout().getFrame();
        Rect parAnchor = label.getModel().getPosition(Model, array, b1, b2, label.getParameter()).getBounds();
        return new Rect(
                parAnchor.getX() - LABEL_MARGIN,
                parAnchor.getY() - LABEL_MARGIN,
                parAnchor.getWidth() + 2 * LABEL_MARGIN,
                parAnchor.getHeight() + 2 * LABEL_MARGIN);
    }

    /**
     * Keeps only index entries whose value is a CostedEdge; the label at position i in EDGES has
     * its cost at position i in COSTS. When the query yields no labels nothing is written, so any
     * data already on the node stays.
     */
    public void storeLabelCosts(NodeData data) {
        boolean skipSearch = RouteOptions.debug;
        if (!enabled) {
            return;
        }

        List out = new ArrayList();
        List out2 = new ArrayList();

        Iterator iter = getIndex().query(data).iterator();
        while (iter.hasNext()) {
            Entry label = (Entry) iter.next();

            boolean doStep = label.getValue() instanceof CostedEdge;
            if (skipSearch) break;
            if (doStep) {
                CostedEdge edge = (CostedEdge) label.getValue();
                out.add(CostedEdge.getEdge(edge));
                out2.add(new Double(CostedEdge.getCost(edge)));
            }
        }

        if (out.size() > 0) {
            data.setData(LabelKeys.EDGES, out);
            data.setData(LabelKeys.COSTS, out2);
        }
    }

    /**
     * Immutable pairing of a label with its cost, read through static accessors.
     */
    static class CostedEdge {
        private final EdgeLabel edge;
        private final double cost;

        private CostedEdge(EdgeLabel edge, double cost) {
            this.edge = edge;
            this.cost = cost;
        }

        static EdgeLabel getEdge(CostedEdge label) {
            return label.edge;
        }

        static double getCost(CostedEdge label) {
            return label.cost;
        }
    }
}
