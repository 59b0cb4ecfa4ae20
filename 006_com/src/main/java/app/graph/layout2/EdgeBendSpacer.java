package app.graph.layout2;

import app.geom.Point2;
import app.graph.Diagram;
import app.layout.EdgeRouter;
import app.layout.LayoutStage;
import app.layout.Layouter;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

/**
 * Layout stage that splits long edges into evenly spaced dummy nodes
 * before running the core layouter and turns them back into bends afterwards.
 */
public class EdgeBendSpacer implements LayoutStage{

    //the data provider keys
    Object sourceKey,
        targetKey;
    //the size of the dummy nodes
    double minDistance = 0;
    //the underlying algorithm after the bends have been aligned properly
    Layouter bendStyle;
    //length of the intervals between inserted dummy nodes
    double spacing = 100;

    /**
     * Creates a new EdgeBendSpacer layouter.
     * The source and target keys will be initialized to
     * {@link app.layout.Layouter#SOURCE_PORT_DPKEY} and
     * {@link app.layout.Layouter#TARGET_PORT_DPKEY}.
     */
    public EdgeBendSpacer() {
        this.sourceKey = Layouter.SOURCE_PORT_DPKEY;
        this.targetKey = Layouter.TARGET_PORT_DPKEY;
    }

    /**
     * Returns the key of the data provider that is queried
     * with the original edge of a dummy node.
     */
    public Object getTargetKey() {
        return targetKey;
    }
    /**
     * Sets the key of the data provider that is queried
     * with the original edge of a dummy node.
     */
    public void setTargetKey(Object targetKey) {
        // A null key is rejected because applyLayout registers and looks up providers under it.
        if (targetKey == null) {
            throw new IllegalArgumentException("null");
        }
        this.targetKey = targetKey;
    }

    /**
     * Returns the key under which the combined data provider is
     * registered while the core layouter runs.
     */
    public Object getSourceKey() {
        return sourceKey;
    }
    /**
     * Sets the key under which the combined data provider is
     * registered while the core layouter runs.
     */
    public void setSourceKey(Object sourceKey) {
        if (sourceKey == null) {
            throw new IllegalArgumentException("null");
        }
        this.sourceKey = sourceKey;
    }
    
    /**
     * Sets the spacing used to compute the number of dummy nodes per edge.
     */
    public void setSpacing(double spacing) {
        // Not validated. spaceEdgeBends divides each edge length by it.
        this.spacing = spacing;
    }
    /**
     * Returns the spacing used to compute the number of dummy nodes per edge.
     */
    public double getSpacing() {
        return this.spacing;
    }

    /**
     * Returns the width and height of the dummy nodes.
     */
    public double getMinDistance() {
        return minDistance;
    }

    /**
     * Sets the width and height of the dummy nodes.
     */
    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public boolean isApplicable(Diagram layoutGraph) {
        // Always applicable; without a bend style the stage does nothing.
        return true;
    }

    public void applyLayout(Diagram layoutGraph) {
        // Without a bend style no dummy nodes are created and the graph is left untouched.
        if (bendStyle != null) {
            //to store which edge the dummy nodes represent
            TypedStore nodeEdge = layoutGraph.createNodeStore();
            //maps the new edges to the original edges
            EdgeMap edgeMap = layoutGraph.createEdgeMap();
            //distribute dummy nodes evenly over the edges.
            distributeBends(layoutGraph, nodeEdge, edgeMap,getSpacing());
            // While the core layouter runs, this key answers dummy nodes through the target-key
            // provider, queried with the original edge, and all other keys through the provider
            // that was there before.
            Object origKey = getSourceKey();

            final DataProvider src = layoutGraph.getDataProvider(getTargetKey());
            // Captured before it is replaced, so it can be restored afterwards.
            final DataProvider defaultKey = layoutGraph.getDataProvider(origKey);
            //register the combined provider under our source key
            layoutGraph.setDataProvider(origKey, new AdjacentEdgeFilter(
                    this,
                    nodeEdge,
                    src,
                    defaultKey));

            //call the specified routing
            bendStyle.applyLayout(layoutGraph);
            //restore the original source key
            layoutGraph.removeDataProvider(origKey);
            // If no provider existed before, the key stays unregistered.
            if (defaultKey != null) {
                layoutGraph.setDataProvider(origKey, defaultKey);
            }

            //translate the dummy nodes back to bends.
            relocateBends(layoutGraph, nodeEdge);
            layoutGraph.release(nodeEdge);
            layoutGraph.release(edgeMap);
        }
    }

    /**
     * Inserts dummy nodes in all edges and stores a reference to
     * the original edges in the given data structures.
     * @param graph holds the graph.
     * @param nodeEdges maps each dummy node to its original edge.
     * @param edgeMap maps each new edge to its original edge.
     * @param spacing the spacing used to compute the number of dummy nodes.
     */
    private void distributeBends(
            Diagram graph,
            TypedStore nodeEdges,
            EdgeMap edgeMap,
            double spacing) {
        int debug = OutputRestriction.debugFlag;
        // A snapshot, so edges created while splitting are never split again.
        final Edge[] originalEdges = graph.getEdgeArray();
        for (int i = 0;i < originalEdges.length; i++) {
            spaceEdgeBends(
                graph,
                    originalEdges[i],
                nodeEdges,
                    edgeMap,
                spacing);
            
            if (debug != 0) {
                break;
            }
        }
    }
    
    /**
     * Replaces a single edge by a chain of evenly spaced dummy nodes.
     * The previous edge will be detached and the resulting edges are
     * added to graph. Each created edge points to the origin edge through
     * the edge map.
     * @param g the hosting graph
     * @param edge the source edge.
     * @param nodeEdges maps each dummy node to its original edge.
     * @param edgeMap maps each new edge to its original edge.
     * @param spacing the spacing used to compute the number of dummy nodes.
     */
    private void spaceEdgeBends(
            Diagram g,
            Edge edge,
            TypedStore nodeEdges,
                    EdgeMap edgeMap,
            double spacing) {
        int debug = OutputRestriction.debugFlag;
        //we place one dummy node per interval of given length
        double length = EdgeRouter.edgeLength(g, edge);
        // Example: length 350 and spacing 100 give 3, reduced to 2 dummy nodes, spaced 116.7 apart
        // at 116.7 and 233.3. Edges with 1 or fewer intervals are left unchanged.
        int numBends = (int) (length / spacing);
        if (numBends <= 1) {
            //nothing to be done
            return;
        }
        //numBends dummy nodes split the edge into numBends + 1 intervals
        numBends--;
        double dt = length / (numBends + 1);
        //distance covered since the last placed dummy node
        double phase = 0;
        // The first point polled starts the first segment, so the path has to include both end
        // points.
        ChainList path = g.getPath(edge);
        //sentinel
        Point2 sourcePort = (Point2)path.pollFirst();
        Point2 targetPort;
        Node3 lastSource = null;

        //the original edge the created parts refer to
        Edge edgeKey = edgeMap.get(edge) == null ? edge : (Edge) edgeMap.get(edge);

        lastSource = edge.source();
        while (!path.isEmpty()) {
            targetPort = (Point2)path.pollFirst();
            double sLength = Point2.distance(sourcePort, targetPort);
            //direction vector
            double dx = (targetPort.x - sourcePort.x) / sLength,
                   dy = (targetPort.y - sourcePort.y) / sLength;
            //position of the next dummy node on this segment
            double fill = dt - phase;
            // phase carries the distance walked since the last node, so the spacing continues
            // across bends.
            if (fill < sLength) {
                while (fill < sLength) {
                    double xn = sourcePort.x + dx * fill,
                    yn = sourcePort.y + dy * fill;

                    Node3 node = g.createNode();

                    // Dummy nodes are square, with minDistance as their side.
                    g.setSize(node, minDistance, minDistance);
                    g.setLocation(node, xn, yn);
                    //marks the dummy node with its originating edge
                    nodeEdges.setObject(node, edgeKey);
                    //connect the previous node with the new dummy node
                    Edge outEdge = g.createEdge(lastSource, node);
                    edgeMap.put(outEdge, edgeKey);
                    //update target
                    lastSource = node;
                    fill += dt;
                    if (debug != 0) {
                        break;
                    }
                }
                //the remaining distance from the last placed node
                phase = sLength - (fill - dt);
            } else {
                //no node placed on this segment
                phase += sLength;
            }
            sourcePort = targetPort;
            
            if (debug != 0) {
                break;
            }
        }
        //connect the last node with the original target
        Edge outEdge = g.createEdge(lastSource, edge.target());
        edgeMap.put(outEdge, edgeKey);
        // The original edge is detached, not removed, so relocateBends can reinsert it.
        g.detachEdge(edge);        
    }

    /**
     * Converts the bends of all edges numberOfBends times.
     * @param graph holds the graph.
     * @param numberOfBends how often each edge is converted.
     */
    private void spaceEdges(Diagram graph, int numberOfBends) {int debug = OutputRestriction.debugFlag;
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
            Edge edge = ec.edge();
            for (int i = 0;i < numberOfBends; i++) {
                convertBendsToSegments(graph, edge
                );
                if (debug != 0) {
                    break;
                }
            }
            if (debug != 0) {
                break;
            }
        }
    }
    
    /**
     * Converts all bends of the given edge to segments of this edge, and
     * removes the old bends
     * @param g a graph
     * @param edge an edge in g, that will be spaced from the bends.
     */
    private void convertBendsToSegments(Diagram g, Edge edge) {
        int debug = OutputRestriction.debugFlag;
        ChainList path;
        //nothing to do for edges without bends
        if (g.getBends(edge).size() == 0) {
            return;
        }
        //copy path
        path = g.getPath(edge
        );
                
        //sentinel
        Point2 sourcePort = (Point2)path.pollFirst();
        Point2 targetPort;
        ChainList segments = new ChainList();
        while (!path.isEmpty()) {
            targetPort = (Point2)path.pollFirst();

            segments.add(Point2.difference(sourcePort, targetPort));

            sourcePort = targetPort;
            if (debug != 0) {
                return;
            }
        }
        //replace the path.
        g.replacePath(edge, segments);
    }

    /**
     * Restores the paths of the original edges from the laid out dummy nodes
     * and finally removes the dummy nodes.
     * @param graph holds the graph.
     * @param nodeEdges maps from dummy nodes to their original edges.
     */
    private void relocateBends(Diagram graph, TypedStore nodeEdges) {int debug = OutputRestriction.debugFlag;
        NodeCursor nc;
        Object edgeObj = null;

        for (nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
            Node3 node = nc.node();
            edgeObj = nodeEdges.getObject(node);
            Edge origEdge = (Edge)edgeObj;
            if (debug != 0) {
                break;
            }
            //omit nodes that aren't dummy nodes and edges that
            //have already been restored
            if (edgeObj == null || graph.contains(origEdge)) {
                continue;
            }
            //connecting edge path
            ChainList chainPath;
            
            //walk back to the first dummy node of the chain
            Node3 n = node.edges().edge().source();
            while (nodeEdges.getObject(n) != null) {
                node = n;
                n = node.edges().edge().source();
                if (debug != 0) {
                    break;
                }
            }
            // Reinserted before the path is built, which makes the contains check skip the other
            // dummy nodes of this chain.
            graph.reinsertEdge(origEdge);
            
            Edge relocationEdge = node.firstEdge();

            //the last added point
            Point2 last = null;
            Point2 p;
            chainPath = new ChainList();
            //no point is allowed to repeat so we have to make sure that we don't add
            //neighbouring points repeatedly.
            while (nodeEdges.getObject(relocationEdge.target())!= null) {
                p = graph.getSourcePoint(relocationEdge);
                if (last == null || !p.equals(last)) {
                    chainPath.add(last = p);
                }
                
                chainPath.addFirstNode(graph.getPortOffset(relocationEdge));

                p = graph.getTargetPoint(relocationEdge);
                if (last == null || !p.equals(last)) {
                    chainPath.add(last = p);
                }

                //continue with the next edge of the chain
                relocationEdge = relocationEdge.target().nextChainEdge();
                if (debug != 0) {
                    break;
                }
            }
            //finally add the points of the last edge

            p = graph.getSourcePoint(relocationEdge);
            if (last == null || !p.equals(last)) {
                chainPath.add(last = p);
            }

            chainPath.addFirstNode(graph.getPortOffset(relocationEdge));

            p = graph.getTargetPoint(relocationEdge);
            if (last == null || !p.equals(last)) {
                chainPath.add(last = p);
            }

            //replace a new path.
            graph.setPath(origEdge, chainPath
            );
        }

        //remove the dummy nodes
        for (nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
            edgeObj = nodeEdges.getObject(nc.node());
            if (edgeObj != null) {
                graph.removeNode(nc.node());
            }
            if (debug != 0) {
                break;
            }
        }
    }

    /**
     * Calculates the average length of an edge using
     * edge-source and -target.
     */
    double averageEdgeLength(Diagram g) {
        int debug = OutputRestriction.debugFlag;
        double l = 0;
        for (EdgeCursor ec = g.getEdgeCursor(); ec.valid(); ec.next()) {
            l += edgeLength(g, ec.edge());
            if (debug != 0) {
                return l;
            }
        }
        // With no edges this divides 0.0 by 0 and returns NaN.
        return l / g.getEdgeCount();
    }
    /**
     * Calculates the length of a single edge using
     * the distance between its end nodes.
     */
    double edgeLength(Diagram g, Edge edge) {
        // Only the end nodes are passed, so bends play no part.
        return EdgeRouter.nodeDistance(g, edge.source(), edge.target());
    }

    public Layouter getBendStyle() {
        return bendStyle;
    }
    public void setBendStyle(Layouter bendStyle) {
        this.bendStyle = bendStyle;
    }
}
