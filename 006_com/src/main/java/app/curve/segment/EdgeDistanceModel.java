/*
 * Computes the spacing between two neighbouring nodes from the node types in ElementLookup, the
 * metrics of the edges those nodes carry, optional group size and bounds data on the source graph,
 * and four configurable distances. computeDistance first maps each side's type code to an
 * adjacency class and may record a length contribution from edge metrics. It then picks a rule
 * from the pair of classes, and the first rule that returns wins. The layering hooks do no work,
 * so the model keeps only its distance settings between calls.
 */
package app.curve.segment;

import app.geometry.Bounds;
import app.geometry.Size;
import app.layout.LayoutGraph;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Node;

public class EdgeDistanceModel implements LayeringListener {
    /**
     * Fallback spacing for equal-class pairs without a special rule, for two group nodes without
     * bounds, and as the floor beside a class-5 node in some pairings.
     */
    private double baseDistance = 30;
    /**
     * Floor for a class-5 node next to a class-1 node and for mixed pairs without class 2, and the
     * result when class 6 meets class 0.
     */
    private double minimumDistance = 15;
    /**
     * Starting value when both sides are class 1, raised by either edge's weight, and the result
     * when class 6 meets any non-zero class.
     */
    private double nodeDistance = 10;
    private double portDistance = 15;

    /**
     * Rules are tried in a fixed order: two class-4 nodes, one class-4 node, class 5, pairs
     * without class 6, then pairs with class 6. Reordering the checks changes which rule decides a
     * pair.
     */
    public double computeDistance(LayoutGraph sourceGraph,
            LayerInfo layerInfo, ElementLookup lookup, Node pred, Node succ) {
        // A missing neighbour on either side gives zero spacing before any lookup is made.
        if(pred == null || succ == null) {
            return 0.0;
        }
        NodeData predData = lookup.getNodeInfo(pred);
        NodeData succData = lookup.getNodeInfo(succ);
        byte predType = predData.type();
        byte succType = succData.type();
        // Length taken from edge metrics when the two nodes are partners on one edge; a value set
        // in the successor switch replaces one set for the predecessor.
        double contribution = 0.0;
        // Edge whose metric weight can raise the class-1 and mixed-class spacing; it stays null
        // for types that carry no edge.
        Edge predEdge = null;
        int predAdjacency;

        // classify the predecessor by its node type
        switch(predType) {
        // These types carry an edge but add no contribution.
        case 1:
        case 8:
        case 9:
        case 10:
            predEdge = predData.edge();
            predAdjacency = 1;
            break;
        case 2:
            predEdge = predData.edge();
            // Edge length counts only when succ is this node's partner. The XOR picks minLength
            // when exactly one of "pred has weight 0" and "edge is flipped" holds: weight 0 and
            // not flipped gives minLength, while weight 0 and flipped gives maxLength. Debug mode
            // always takes maxLength.
            if(predData.partner() == succ) {
                EdgeMetrics edgeMetrics =
                        lookup.getEdgeInfo(predEdge).metrics();
                if(edgeMetrics != null) {
                    if((pred.weight() == 0) ^
                            lookup.getEdgeInfo(predEdge).isFlipped()) {
                        contribution = edgeMetrics.minLength();
                        if(Main.debug) {
                            contribution = edgeMetrics.maxLength();
                        }
                    } else {
                        contribution = edgeMetrics.maxLength();
                    }
                }
            }
            predAdjacency = 1;
            break;
        case 3:
        {
            Edge edge = predData.edge();
            EdgeMetrics edgeMetrics = lookup.getEdgeInfo(edge).metrics();
            if(edgeMetrics != null && predData.partner() == succ) {
                // Here the test is whether the edge points at succ rather than the node's weight;
                // flipping still inverts the choice.
                if((edge.target() == succ) ^
                        lookup.getEdgeInfo(edge).isFlipped()) {
                    contribution = edgeMetrics.minLength();
                    if(Main.debug) {
                        contribution = edgeMetrics.maxLength();
                    }
                } else {
                    contribution = edgeMetrics.maxLength();
                }
            }
            predEdge = predData.edge();
            predAdjacency = 1;
            break;
        }
        case 4:
            // As class 2, this type ends with zero spacing unless a class-4, class-5 or class-6
            // rule applies first; in debug mode it counts as class 3.
            predAdjacency = Main.debug ? 3 : 2;
            break;
        case 6:
        case 7:
            predAdjacency = 1;
            break;
        case 11:
            predAdjacency = 3;
            break;
        case 12:
            predAdjacency = 4;
            break;
        case 13:
            predAdjacency = 5;
            break;
        case 15:
            predAdjacency = 6;
            break;
        // Unknown types become class 0, which gets baseDistance against class 0 or class 5 and
        // minimumDistance against class 6.
        default:
            predAdjacency = 0;
            break;
        }

        // classify the successor by its node type
        Edge succEdge = null;
        int succAdjacency;
        // Mirrors the predecessor switch with pred as the partner to test, but types 12 and 13 map
        // to classes 5 and 4 here.
        switch(succType) {
        case 1:
        case 8:
        case 9:
        case 10:
            succEdge = succData.edge();
            succAdjacency = 1;
            break;
        case 2:
            succEdge = succData.edge();
            if(succData.partner() == pred) {
                EdgeMetrics edgeMetrics =
                        lookup.getEdgeInfo(succEdge).metrics();
                if(edgeMetrics != null) {
                    if((succ.weight() == 0) ^
                            lookup.getEdgeInfo(succEdge).isFlipped()) {
                        contribution = edgeMetrics.minLength();
                        if(Main.debug) {
                            contribution = edgeMetrics.maxLength();
                        }
                    } else {
                        contribution = edgeMetrics.maxLength();
                    }
                }
            }
            succAdjacency = 1;
            break;
        case 3:
        {
            Edge edge = succData.edge();
            EdgeMetrics edgeMetrics = lookup.getEdgeInfo(edge).metrics();
            if(edgeMetrics != null && succData.partner() == pred) {
                if((edge.target() == pred) ^
                        lookup.getEdgeInfo(edge).isFlipped()) {
                    contribution = edgeMetrics.minLength();
                    if(Main.debug) {
                        contribution = edgeMetrics.maxLength();
                    }
                } else {
                    contribution = edgeMetrics.maxLength();
                }
            }
            succEdge = succData.edge();
            succAdjacency = 1;
            break;
        }
        case 4:
            succAdjacency = Main.debug ? 3 : 2;
            break;
        case 6:
        case 7:
            succAdjacency = 1;
            break;
        case 11:
            succAdjacency = 3;
            break;
        case 12:
            succAdjacency = 5;
            break;
        case 13:
            succAdjacency = 4;
            break;
        case 15:
            succAdjacency = 6;
            break;
        default:
            succAdjacency = 0;
            break;
        }

        // Two group nodes side by side: the result is the wider of the predecessor's size width
        // and its bounds span. For example, width 20 with before 5 and after 7 gives max(20, 12) =
        // 20; without bounds data the span falls back to baseDistance.
        if(predAdjacency == 4 && succAdjacency == 4) {
            DataProvider sizeDP =
                    sourceGraph.getDataProvider(GroupingKeys.SIZE_KEY);
            DataProvider boundsDP =
                    sourceGraph.getDataProvider(GroupingKeys.BOUNDS_KEY);
            Size s = null;
            if(sizeDP != null) {
                s = (Size)sizeDP.get(predData.node());
            }
            Bounds b = null;
            if(boundsDP != null) {
                b = Bounds.of(boundsDP.get(predData.node()));
            }
            return Math.max(s != null ? s.width : 0.0,
                    (b != null ? (b.before + b.after) : baseDistance));
        }

        // One group node: return the predecessor's before value or the successor's after value.
        // Without a bounds provider, or without bounds for that node, the later rules decide.
        if(predAdjacency == 4 || succAdjacency == 4) {
            DataProvider boundsDP =
                    sourceGraph.getDataProvider(GroupingKeys.BOUNDS_KEY);
            if(boundsDP != null) {
                Bounds b = null;
                if(predAdjacency == 4) {
                    b = Bounds.of(boundsDP.get(predData.node()));
                    if(b != null) {
                        return b.before;
                    }
                }
                if(succAdjacency == 4) {
                    b = Bounds.of(boundsDP.get(succData.node()));
                    if(b != null) {
                        return b.after;
                    }
                }
            }
        }

        // Class 5 keeps at least its node size. For example, minimumDistance 15 and size 22 next
        // to a class-1 node give 22; pairs that match neither test fall through to the general
        // rules.
        if(predAdjacency == 5 || succAdjacency == 5) {
            NodeMetrics nodeMetrics = null;
            // In debug mode a class-5 predecessor reads the successor's metrics instead.
            if(predAdjacency == 5) {
                nodeMetrics = lookup.getNodeInfo(predData.node()).metrics();
                if(Main.debug) {
                    nodeMetrics = lookup.getNodeInfo(succData.node()).metrics();
                }
            } else {
                nodeMetrics = lookup.getNodeInfo(succData.node()).metrics();
            }

            // Missing metrics count as size 0, so only the distance settings decide.
            double nodeSize = nodeMetrics != null ? nodeMetrics.size() : 0.0;
            if(succAdjacency == 1 || predAdjacency == 1) {
                return Math.max(minimumDistance, nodeSize);
            }

            if(succAdjacency == 2 || succAdjacency == 1 ||
                    succAdjacency == 0 || predAdjacency == 0) {
                return Math.max(baseDistance, nodeSize);
            }
        }

        if(predAdjacency != 6 && succAdjacency != 6) {
            if(predAdjacency == succAdjacency) {
                switch(predAdjacency) {
                // Both sides class 1: nodeDistance is raised to the larger edge weight, then to
                // the contribution. For example, nodeDistance 10, a pred edge weight of 12, no
                // succ metrics and contribution 8 give 12.
                case 1: {
                    double edgeDistance = nodeDistance;
                    if(predEdge != null) {
                        EdgeInfo edgeInfo = lookup.getEdgeInfo(predEdge);
                        if(edgeInfo != null) {
                            EdgeMetrics edgeMetrics = edgeInfo.metrics();
                            if(edgeMetrics != null) {
                                edgeDistance = Math.max(edgeDistance,
                                        edgeMetrics.weight());
                            }
                        }
                    }

                    if(succEdge != null) {
                        EdgeInfo edgeInfo = lookup.getEdgeInfo(succEdge);
                        if(edgeInfo != null) {
                            EdgeMetrics edgeMetrics = edgeInfo.metrics();
                            if(edgeMetrics != null) {
                                edgeDistance = Math.max(edgeDistance,
                                        edgeMetrics.weight());
                            }
                        }
                    }

                    return Math.max(contribution, edgeDistance);
                }
                // Equal class-2 or class-3 pairs need no gap; equal class-0 or class-5 pairs reach
                // the default.
                case 2:
                case 3:
                    return 0.0;
                default:
                    return baseDistance;
                }
            }

            if(predAdjacency == 3 && succAdjacency == 3) {
                return portDistance;
            }

            // Mixed pairs without class 2 start from minimumDistance, then are raised by edge
            // weights and the contribution, as in the class-1 case.
            if(predAdjacency != 2 && succAdjacency != 2) {
                double distance = minimumDistance;
                if (predEdge != null) {
                    EdgeInfo edgeInfo = lookup.getEdgeInfo(predEdge);
                    if (edgeInfo != null) {
                        EdgeMetrics edgeMetrics = edgeInfo.metrics();
                        if (edgeMetrics != null) {
                            distance = Math.max(distance,
                                    edgeMetrics.weight());
                        }
                    }
                }

                if(succEdge != null) {
                    EdgeInfo edgeInfo = lookup.getEdgeInfo(succEdge);
                    if(edgeInfo != null) {
                        EdgeMetrics edgeMetrics = edgeInfo.metrics();
                        if(edgeMetrics != null) {
                            distance = Math.max(distance,
                                    edgeMetrics.weight());
                        }
                    }
                }
                return Math.max(contribution, distance);
            }
            // A mixed pair that includes class 2 gets no gap.
            return 0.0;
        }

        // From here at least one side is class 6.
        if(predAdjacency != 0 && succAdjacency != 0) {
            return nodeDistance;
        }
        return minimumDistance;
    }

    /**
     * Nothing to do here, because the model keeps no per-layering state.
     */
    public void finishLayering(LayoutGraph sourceGraph,
            SegmentView segmentView, ElementLookup lookup) {
    }

    public void prepareLayering(LayoutGraph sourceGraph,
            SegmentView segmentView, ElementLookup lookup) {
    }

    public double getBaseDistance() {
        return baseDistance;
    }

    /**
     * No range check is made; the value goes into the max computations as given.
     */
    public void setBaseDistance(double baseDistance) {
        this.baseDistance = baseDistance;
    }

    public double getMinimumDistance() {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance) {
        this.minimumDistance = minimumDistance;
    }

    public double getNodeDistance() {
        return nodeDistance;
    }

    public void setNodeDistance(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public double getPortDistance() {
        return portDistance;
    }

    public void setPortDistance(double portDistance) {
        this.portDistance = portDistance;
    }
}
