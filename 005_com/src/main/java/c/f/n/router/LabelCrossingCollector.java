/*
 * Gathers padded node-label rectangles with their cost factors into a sink, then hands each
 * routing node data the labels and costs found for it. collectCrossings walks every graph node and
 * its label candidates, skipping labels marked by the skipped-label provider and, if so
 * configured, labels wholly inside their node. collectLabels later reads the crossing index for
 * one node data and stores the labels and costs there as two parallel lists. The enabled field set
 * by collectCrossings gates collectLabels, so collectCrossings must run first.
 */
package c.f.n.router;

import app.geom.Dimension;
import app.geom.Rect;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodePredicate;
import app.route.ChannelKeys;
import app.route.LabelCandidate;
import app.route.NodeBox;
import app.route.RoutingGraph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LabelCrossingCollector extends CollectorBase {

    /**
     * Padding added on every side of a label box before it is handed to the sink.
     */
    private static final double margin = 3;

    //Decides whether label crossing stuff is enabled
    boolean enabled;

    public void collectCrossings(RouterContext context, RectSink sink) {
        boolean debug = RouterFlags.DEBUG;
        super.collectCrossings(context, sink);
        // Stored in the field as well, since collectLabels returns early while it is false.
        enabled = context.getConfig().isLabelCrossingConsidered();
        if (!enabled) {
            return;
        }
        //Iterate all label bounds that we know about and choose whether to include or exclude them
        NodePredicate factor = context.getGraph()
                .getDataProvider("y.layout.router.polyline.EdgeRouter.LABEL_CROSSING_COST_FACTOR_DPKEY");
        boolean nodeLabelCrossingEnabled = context.getConfig().isNodeLabelCrossingEnabled();
        RoutingGraph graph = context.getGraph();
        // May be null, in which case no label is skipped as marked.
        NodePredicate np = graph.getDataProvider(ChannelKeys.SKIPPED_LABELS);
        NodeCursor nc = graph.nodes();
        // The inner loop walks the current node's labels, and advances the node cursor only once
        // they are used up.
        while (nc.hasCurrent()) {
            Node2 n = nc.node();
            NodeBox box = graph.getNodeLayout((Object) n);
            LabelCandidate[] labels = graph.getNodeLabels((Object) n);
            int j = 0;
            while (true) {
                if (j < labels.length) {
                    LabelCandidate cand = labels[j];
                    if (debug) {
                        break;
                    }
                    //skip the label if the provider marks it
                    if (np == null || !np.getBool(cand)) {
                        // Places the label through its model, using the label size and the node's
                        // layout, to get its bounds.
                        Rect labelRect = labelBounds(cand, box);
                        //skip labels lying completely inside their node if so configured
                        if (!(nodeLabelCrossingEnabled && box.getX() <= labelRect.x
                                && box.getX() + box.getWidth() >= labelRect.getX() + labelRect.getWidth()
                                && box.getY() <= labelRect.getY()
                                && box.getY() + box.getHeight() >= labelRect.getY() + labelRect.getHeight())) {
                            //expand it a bit
                            Rect expanded = expandRect(labelRect);
                            // The default weight of 1 applies when no factor provider exists;
                            // otherwise the factor for this label replaces it.
                            double costs = 1;
                            if (factor != null) {
                                costs = factor.getDouble(cand);
                            }
                            // Pairs the padded box with the label and its factor so collectLabels
                            // can recover both.
                            sink.add(expanded, new CrossingRecord(cand, costs));
                        }
                    }
                    j++;
                    continue;
                }
                // Moves to the next node once j reaches the label count.
                nc.advance();
                break;
            }
            if (debug) {
                return;
            }
        }
    }

    private static Rect labelBounds(LabelCandidate cand, NodeBox box) {
        Dimension size = cand.getLabel().getSize();
        return cand.getModel().getGeometry(size, box, cand.getParameter()).getBounds();
    }

    /**
     * Grows the box by margin on each side: (10, 20, 30, 8) becomes (7, 17, 36, 14).
     */
    private static Rect expandRect(Rect box) {
        return new Rect(box.getX() - margin, box.getY() - margin, box.getWidth() + 2
                * margin, box.getHeight() + 2 * margin);
    }

    /**
     * Reads the entries the crossing index holds for this node data.
     */
    public void collectLabels(NodeData blob) {
        boolean debug = RouterFlags.DEBUG;
        if (!enabled) {
            return;
        }
        //Get all label crossings for the specified data
        Iterator edges = getCrossingIndex().getEntries(blob).iterator();
        List labels = new ArrayList();
        List costs = new ArrayList();
        int count;
        while (true) {
            if (edges.hasNext()) {
                Association cd = (Association) edges.next();
                // Used as a flag: 1 when the entry's value is a CrossingRecord, and 0 for other
                // entries, which are skipped.
                count = cd.getValue() instanceof CrossingRecord ? 1 : 0;
                if (debug) {
                    break;
                }
                if (count == 0) {
                    continue;
                }
                CrossingRecord rec = (CrossingRecord) cd.getValue();
                labels.add(CrossingRecord.crossing(rec));
                costs.add(new Double(CrossingRecord.cost(rec)));
                continue;
            }
            // Reused to hold the number of collected labels once the entries are used up.
            count = labels.size();
            break;
        }
        // Nothing is stored when no crossing record was found, so earlier data under these keys
        // stays unchanged.
        if (count > 0) {
            blob.setData(DataKeys.LABELS, labels);
            blob.setData(DataKeys.LABEL_COSTS, costs);
        }
    }

    /**
     * Immutable pair of a label candidate and its cost factor, read through the static accessors.
     */
    static class CrossingRecord {
        private final LabelCandidate crossing;
        private final double cost;

        private CrossingRecord(LabelCandidate crossing, double cost) {
            this.crossing = crossing;
            this.cost = cost;
        }

        static LabelCandidate crossing(CrossingRecord rec) {
            return rec.crossing;
        }

        static double cost(CrossingRecord rec) {
            return rec.cost;
        }

    }

}
