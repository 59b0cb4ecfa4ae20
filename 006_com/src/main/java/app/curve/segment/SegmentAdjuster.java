/*
 * Assigns coordinates to the nodes of a layered drawing, then hands the graph to an ordered pass.
 * applySequence first measures the vertical range covered by each layer's type-0 nodes. It then
 * fills in ranges for layers without such nodes and picks one y position per layer. Each node gets
 * that y and an x chosen by its kind: sampled from the bend points of related edges, read where an
 * edge path crosses the layer's y, or taken from a layout node held in the shared LayoutContext.
 * An OrderedApplier with a NodeComparator runs afterwards, and the context is updated with the
 * segments last.
 */
package app.curve.segment;

import app.geom.Point2;
import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.ListCell;
import app.linked.Node3;
import java.util.Arrays;

public class SegmentAdjuster implements SequenceApplier {

    /**
     * Read from the graph's data provider at the start of each applySequence call; used for type
     * 12 and 13 nodes and for the final update.
     */
    private LayoutContext context;

    /**
     * Layers of type 2 or 3 read their neighbours at i-1 and i+1, and at i-2 or i+2 when a type 2
     * layer is directly followed by a type 3 layer, so such layers must have layers on both sides.
     */
    public void applySequence(LayoutGraph graph, SegmentView segments, ElementLookup info, LayoutSink layoutSink) {
        this.context = (LayoutContext) graph.getDataProvider(FixedGroupingState.CONTEXT_KEY).get(graph);
        int layerCount = segments.size();
        double[] minY = new double[layerCount];
        double[] maxY = new double[layerCount];
        // The extreme values act as "nothing seen yet" markers; any real coordinate replaces them,
        // and a layer still holding them after the scan has no type-0 nodes.
        Arrays.fill(minY, Double.MAX_VALUE);
        Arrays.fill(maxY, -1.7976931348623157E308);
        // vertical extent of the regular nodes of each layer
        for (int i = 0; i < layerCount; ++i) {
            LayerInfo layerInfo = segments.get(i);
            for (ListCell listCell = layerInfo.getNodes().firstCell(); listCell != null; listCell = listCell.next()) {
                Node3 node3 = (Node3) listCell.getValue();
                // Only type-0 nodes set a layer's range; every other kind is placed inside or
                // between these ranges later.
                if (info.getNodeData(node3).getType() == 0) {
                    double height = graph.getHeight(node3);
                    double top = graph.getY(node3);
                    double bottom = top + height;
                    if (maxY[i] < bottom) {
                        maxY[i] = bottom;
                    }
                    if (minY[i] > top) {
                        minY[i] = top;
                    }
                }
            }
        }
        // layers without regular nodes take their range from their neighbours
        for (int j = 0; j < layerCount; ++j) {
            // Layers are filled in increasing order, so an empty previous layer already has its
            // minY. For example, if layer 1 has nodes spanning 0..40 and layer 2 is empty, minY[2]
            // becomes 41.
            if (minY[j] == Double.MAX_VALUE) {
                if (j < 1) {
                    // Applies only when the first layer is empty; it then falls back on its own
                    // maxY.
                    minY[j] = maxY[j] - 1.0;
                } else if (maxY[j - 1] != -1.7976931348623157E308) {
                    minY[j] = maxY[j - 1] + 1.0;
                } else {
                    minY[j] = minY[j - 1] + 1.0;
                }
            }
        }
        // Runs backwards after every minY is set, so an empty layer ends where the next layer
        // begins. Continuing the example, minY[3] = 100 gives layer 2 the range 41..100; only the
        // last layer uses its own minY + 1.
        for (int j = layerCount - 1; j >= 0; --j) {
            if (maxY[j] == -1.7976931348623157E308) {
                if (j < layerCount - 1) {
                    maxY[j] = minY[j + 1];
                } else {
                    maxY[j] = minY[j] + 1.0;
                }
            }
        }
        // One y per layer; every node of the layer is placed at this y.
        double[] currentPositions = new double[layerCount];
        for (int i = 0; i < layerCount; ++i) {
            LayerInfo layerInfo = segments.get(i);
            if (layerInfo.getType() == 2) {
                // A type 2 layer directly followed by a type 3 layer splits the gap between their
                // outer neighbours at one quarter and three quarters. For example, with maxY[i-1]
                // = 100 and minY[i+2] = 200, the type 2 layer sits at 125 and the type 3 layer at
                // 175. A lone type 2 or 3 layer sits in the middle of its gap.
                if (segments.get(i + 1).getType() == 3) {
                    currentPositions[i] = (maxY[i - 1] * 3.0 + minY[i + 2]) * 0.25;
                } else {
                    currentPositions[i] = (maxY[i - 1] + minY[i + 1]) * 0.5;
                }
            } else if (layerInfo.getType() == 3) {
                if (segments.get(i - 1).getType() == 2) {
                    currentPositions[i] = (maxY[i - 2] + minY[i + 1] * 3.0) * 0.25;
                } else {
                    currentPositions[i] = (maxY[i - 1] + minY[i + 1]) * 0.5;
                }
            } else {
                // Other layers are centred on their own range.
                currentPositions[i] = (minY[i] + maxY[i]) * 0.5;
            }
        }
        // lowerIndex and upperIndex name the same bounding layers used for the positions above.
        // They limit the part of each edge path that type 6 and 7 nodes sample.
        for (int i = 0; i < layerCount; ++i) {
            LayerInfo layerInfo = segments.get(i);
            int lowerIndex;
            int upperIndex;
            if (layerInfo.getType() == 2) {
                lowerIndex = i - 1;
                if (segments.get(i + 1).getType() == 3) {
                    upperIndex = i + 2;
                } else {
                    upperIndex = i + 1;
                }
            } else if (layerInfo.getType() == 3) {
                upperIndex = i + 1;
                if (segments.get(i - 1).getType() == 2) {
                    lowerIndex = i - 2;
                } else {
                    lowerIndex = i - 1;
                }
            } else {
                lowerIndex = i - 1;
                upperIndex = i + 1;
            }
            double position = currentPositions[i];
            for (ListCell listCell = layerInfo.getNodes().firstCell(); listCell != null; listCell = listCell.next()) {
                Node3 node3 = (Node3) listCell.getValue();
                NodeData nodeData = info.getNodeData(node3);
                graph.getNodeLayout(node3);
                byte type = nodeData.getType();
                // the horizontal position depends on the kind of the node
                if (type == 6) {
                    double sum = 0.0;
                    for (Edge edge = node3.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        // The edge's record points to a linked edge, and that edge's record may
                        // point one step further; the path points are read from the last edge
                        // reached.
                        Edge pathEdge = info.getEdgeData(edge).getLinkedEdge();
                        Point3 point3 = info.getEdgeData(pathEdge);
                        if (point3 != null && point3.getLinkedEdge() != null) {
                            pathEdge = point3.getLinkedEdge();
                        }
                        ChainList chainList = graph.getPoints(pathEdge);
                        // Samples the path between its own first point and the top of the upper
                        // bounding layer, at this layer's y.
                        sum += SegmentAdjuster.interpolate(chainList, ((Point2) chainList.first()).y, minY[upperIndex], position);
                    }
                    // The x is the mean of the samples over all in-edges.
                    graph.setPosition(node3, sum / node3.inDegree(), position);
                } else if (type == 7) {
                    double sum = 0.0;
                    for (Edge edge = node3.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                        Edge pathEdge = info.getEdgeData(edge).getLinkedEdge();
                        Point3 point3 = info.getEdgeData(pathEdge);
                        if (point3 != null && point3.getLinkedEdge() != null) {
                            pathEdge = point3.getLinkedEdge();
                        }
                        ChainList chainList = graph.getPoints(pathEdge);
                        // Mirror of type 6: samples each out-edge's path from the bottom of the
                        // lower bounding layer down to the path's last point.
                        sum += SegmentAdjuster.interpolate(chainList, maxY[lowerIndex], ((Point2) chainList.last()).y, position);
                    }
                    graph.setPosition(node3, sum / node3.outDegree(), position);
                } else if (type == 8) {
                    Edge edge = nodeData.getEdge();
                    Point3 point3 = info.getEdgeData(edge);
                    if (point3.getLinkedEdge() != null) {
                        edge = point3.getLinkedEdge();
                    }
                    ChainList chainList = graph.getPathPoints(edge);
                    // The path is closed with the source point of the edge held in the node's edge
                    // cell and the target point of the chosen edge.
                    chainList.addFirst(graph.getSourcePoint((Edge) nodeData.getEdgeCell().getValue()));
                    chainList.addLast(graph.getTargetPoint(edge));
                    Point2 upper = (Point2) chainList.last();
                    Point2 lower = (Point2) chainList.first();
                    // Scans backwards from the second-to-last point for the first point lying
                    // above both the path's first point and this layer's y; the segment from it to
                    // its successor is used. If none qualifies, the path's two ends are used.
                    for (ListCell cell = chainList.lastCell().prev(); cell != null; cell = cell.prev()) {
                        Point2 point = (Point2) cell.getValue();
                        if (point.y < lower.y && point.y < position) {
                            lower = point;
                            upper = (Point2) cell.next().getValue();
                            break;
                        }
                    }
                    // Linear interpolation of x at y = position on the chosen segment.
                    graph.setPosition(node3, lower.x + (upper.x - lower.x) * ((position - lower.y) / (upper.y - lower.y)), position);
                } else if (type == 9) {
                    Edge edge = nodeData.getEdge();
                    Point3 point3 = info.getEdgeData(edge);
                    if (point3.getLinkedEdge() != null) {
                        edge = point3.getLinkedEdge();
                    }
                    ChainList chainList = graph.getPathPoints(edge);
                    chainList.addLast(graph.getTargetPoint((Edge) nodeData.getEdgeCell().getValue()));
                    chainList.addFirst(graph.getSourcePoint(edge));
                    Point2 upper = (Point2) chainList.last();
                    Point2 lower = (Point2) chainList.first();
                    // Mirror of type 8: scans forwards for the first point lying below both the
                    // path's last point and this layer's y, and uses the segment ending there.
                    for (ListCell cell = chainList.firstCell().next(); cell != null; cell = cell.next()) {
                        Point2 point = (Point2) cell.getValue();
                        if (point.y > upper.y && point.y > position) {
                            lower = (Point2) cell.prev().getValue();
                            upper = point;
                            break;
                        }
                    }
                    graph.setPosition(node3, lower.x + (upper.x - lower.x) * ((position - lower.y) / (upper.y - lower.y)), position);
                } else if (type == 10) {
                    Edge edge = nodeData.getEdge();
                    BooleanData booleanData = info.getEdgeData(edge).getSourceData();
                    BooleanData booleanData2 = info.getEdgeData(edge).getTargetData();
                    // rising is true when the source data is leading or the target data is
                    // trailing; only path segments whose y grows match it, while falling or flat
                    // segments match when it is false.
                    boolean rising = booleanData != null && booleanData.isLeading() || booleanData2 != null && booleanData2.isTrailing();
                    ChainList chainList = graph.getPathPoints(edge);
                    Edge edge2 = (Edge) nodeData.getEdgeCell().getValue();
                    Edge edge3 = (Edge) nodeData.getEdgeCell().next().getValue();
                    // The node's edge cell and the next cell hold two edges. The one whose far end
                    // is the edge's source supplies the path's first point, and the other supplies
                    // its last point.
                    if (edge2.opposite(node3) == edge.source()) {
                        chainList.addFirst(graph.getSourcePoint(edge2));
                        chainList.addLast(graph.getTargetPoint(edge3));
                    } else {
                        chainList.addFirst(graph.getSourcePoint(edge3));
                        chainList.addLast(graph.getTargetPoint(edge2));
                    }
                    Point2 lower = (Point2) chainList.first();
                    Point2 upper = (Point2) chainList.last();
                    // middle is halfway between the y of the path's two ends.
                    double middle = (lower.y + upper.y) * 0.5;
                    // find the segment running in the given direction that crosses the middle
                    for (ListCell cell = chainList.firstCell().next(); cell != null; cell = cell.next()) {
                        Point2 previous = (Point2) cell.prev().getValue();
                        Point2 current = (Point2) cell.getValue();
                        if (rising == current.y > previous.y) {
                            lower = current.y < previous.y ? current : previous;
                            upper = current.y > previous.y ? current : previous;
                            // Stops at the first matching segment that spans middle. Otherwise the
                            // last matching segment is kept, or the two ends if no segment
                            // matched.
                            if (lower.y < middle && upper.y >= middle) {
                                break;
                            }
                        }
                    }
                    double x;
                    // A flat segment gives no slope, so the x of the path's two ends is averaged
                    // instead.
                    if (upper.y - lower.y != 0.0) {
                        x = lower.x + (upper.x - lower.x) * ((position - lower.y) / (upper.y - lower.y));
                    } else {
                        x = (((Point2) chainList.first()).x + ((Point2) chainList.last()).x) * 0.5;
                    }
                    graph.setPosition(node3, x, position);
                } else if (type == 1) {
                    Edge edge = nodeData.getEdge();
                    Point3 point3 = info.getEdgeData(edge);
                    NodeData nodeData2 = info.getNodeData(edge.source());
                    NodeData nodeData3 = info.getNodeData(edge.target());
                    Point2 sourcePoint = null;
                    Point2 targetPoint = null;
                    Node3 sourceNode = edge.source();
                    Node3 targetNode = edge.target();
                    // A type 3 record names the edge whose geometry stands in for this one. When
                    // it names none, such an edge is searched for by matching group ids.
                    if (point3.getType() == 3) {
                        Edge linkedEdge = point3.getLinkedEdge();
                        if (linkedEdge == null) {
                            // search an edge between the same groups
                            Edge inEdge = edge.source().firstInEdge();
                            linkedEdge = info.getEdgeData(inEdge).getLinkedEdge();
                            Point3 candidate = info.getEdgeData(linkedEdge);
                            while (inEdge != null) {
                                // Accepts the first linked edge whose record has the same source
                                // and target group ids as the groups of this edge's endpoints.
                                if (nodeData2.getGroupId().equals(candidate.getSourceGroupId()) && nodeData3.getGroupId().equals(candidate.getTargetGroupId())) {
                                    break;
                                }
                                inEdge = inEdge.nextInEdge();
                                linkedEdge = info.getEdgeData(inEdge).getLinkedEdge();
                                candidate = info.getEdgeData(linkedEdge);
                            }
                            // Only when no in-edge of the source matched are the out-edges of the
                            // target tried.
                            if (inEdge == null) {
                                Edge outEdge = edge.target().firstOutEdge();
                                linkedEdge = info.getEdgeData(outEdge).getLinkedEdge();
                                Point3 candidate2 = info.getEdgeData(linkedEdge);
                                while (outEdge != null) {
                                    if (nodeData2.getGroupId().equals(candidate2.getSourceGroupId()) && nodeData3.getGroupId().equals(candidate2.getTargetGroupId())) {
                                        break;
                                    }
                                    outEdge = outEdge.nextOutEdge();
                                    linkedEdge = info.getEdgeData(outEdge).getLinkedEdge();
                                    candidate2 = info.getEdgeData(linkedEdge);
                                }
                            }
                        }
                        sourceNode = edge.source();
                        targetNode = edge.target();
                        edge = linkedEdge;
                        sourcePoint = graph.getSourcePoint(edge);
                        targetPoint = graph.getTargetPoint(edge);
                    } else {
                        // An endpoint of type 6 or 7 is skipped by moving to its linked edge,
                        // whose outer end then gives the path's fixed end point.
                        if (nodeData2.getType() == 6 || nodeData2.getType() == 7) {
                            sourceNode = edge.source();
                            edge = info.getEdgeData(edge).getLinkedEdge();
                            targetNode = edge.target();
                            sourcePoint = graph.getSourcePoint(edge);
                        }
                        if (nodeData3.getType() == 6 || nodeData3.getType() == 7) {
                            targetNode = edge.target();
                            edge = info.getEdgeData(edge).getLinkedEdge();
                            sourceNode = edge.source();
                            targetPoint = graph.getTargetPoint(edge);
                        }
                    }
                    ChainList chainList = graph.getPathPoints(edge);
                    if (sourcePoint != null) {
                        chainList.addFirst(sourcePoint);
                    } else {
                        // follow the incoming chain back to the source node
                        Edge chainEdge = node3.firstInEdge();
                        // Walks back along first in-edges from this node until an edge leaving
                        // sourceNode is met; if the chain ends first, no start point is added.
                        while (chainEdge != null && chainEdge.source() != sourceNode) {
                            chainEdge = chainEdge.source().firstInEdge();
                        }
                        if (chainEdge != null) {
                            chainList.addFirst(graph.getSourcePoint(chainEdge));
                        }
                    }
                    if (targetPoint != null) {
                        chainList.addLast(targetPoint);
                    } else {
                        // follow the outgoing chain on to the target node
                        Edge chainEdge = node3.firstOutEdge();
                        // Same walk forwards along first out-edges until an edge entering
                        // targetNode is met.
                        while (chainEdge != null && chainEdge.target() != targetNode) {
                            chainEdge = chainEdge.target().firstOutEdge();
                        }
                        if (chainEdge != null) {
                            chainList.addLast(graph.getTargetPoint(chainEdge));
                        }
                    }
                    // Unlike types 6 and 7, the path is sampled only within this layer's own
                    // range.
                    graph.setPosition(node3, SegmentAdjuster.interpolate(chainList, minY[i], maxY[i], position), position);
                } else if (type == 12) {
                    // Type 12 and 13 nodes sit at the start and end of the extent of the layout
                    // node the context holds for their reference.
                    graph.setPosition(node3, this.context.getLayoutNode(nodeData.getReference()).extent.start, position);
                } else if (type == 13) {
                    LayoutNode layoutNode = this.context.getLayoutNode(nodeData.getReference());
                    graph.setPosition(node3, layoutNode.extent.start + layoutNode.extent.size, position);
                }
            }
        }
        // Runs only after every node of every layer has been given a position by the loops above.
        OrderedApplier orderedApplier = new OrderedApplier();
        orderedApplier.setComparator(new NodeComparator(this, graph));
        orderedApplier.applySequence(graph, segments, info, layoutSink);
        this.context.update(segments);
    }

    /**
     * Returns the x of the point where the path reaches y = position. The search is limited to
     * inner points whose y lies between lower and upper.
     */
    private static final double interpolate(ChainList chainList, double lower, double upper, double position) {
        // With at most two points, the straight line between the first and last point is used, or
        // their mean x when they share a y.
        if (chainList.size() < 3) {
            Point2 point2 = (Point2) chainList.first();
            Point2 point3 = (Point2) chainList.last();
            if (point3.y != point2.y) {
                return point2.x + (point3.x - point2.x) * ((position - point2.y) / (point3.y - point2.y));
            }
            return (point2.x + point3.x) * 0.5;
        }
        // Moves start forward past inner points above lower, but never onto the last cell.
        ListCell start = chainList.firstCell().next();
        while (start.next() != null && ((Point2) start.getValue()).y < lower) {
            start = start.next();
        }
        // Moves end backward past inner points below upper, but never onto the first cell.
        ListCell end = chainList.lastCell().prev();
        while (end.prev() != null && ((Point2) end.getValue()).y > upper) {
            end = end.prev();
        }
        // When start and end meet on a single inner point, its x is returned directly.
        if (end != start) {
            ListCell cell = start.prev();
            // Walks from the point before start to the first point at or below position, then
            // interpolates on the segment ending there. For example, with points (0,0), (10,50),
            // (30,90), (40,120), lower 40, upper 100 and position 70, the walk stops at (30,90)
            // and returns 10 + 20 * (20 / 40) = 20.
            while (cell.next() != null && ((Point2) cell.getValue()).y < position) {
                cell = cell.next();
            }
            if (cell.prev() != null) {
                Point2 point5 = (Point2) cell.prev().getValue();
                Point2 point6 = (Point2) cell.getValue();
                if (point5.y != point6.y) {
                    return point5.x + (point6.x - point5.x) * ((position - point5.y) / (point6.y - point5.y));
                }
                return (point5.x + point6.x) * 0.5;
            }
            // Reached when even the first point lies at or below position; that point's x is used.
            return ((Point2) cell.getValue()).x;
        }
        return ((Point2) start.getValue()).x;
    }
}
