/*
 * Places the nodes picked by a node filter into an existing layer sequence, then hands the graph
 * components that no layer touches yet to a pluggable layerer and merger. sortLayers builds an
 * auxiliary graph with one node per existing layer, chained in order. It adds one node per
 * selected node whose component already has layered nodes, linked to the auxiliary nodes of its
 * neighbours. balanceLayers chooses which added links to drop, Levelizer assigns levels, empty
 * layers are inserted so each old layer sits at its level, and the selected nodes are added at
 * their levels.
 */
package layout.hierarchic.constraints;

import app.graph.Cell;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.layout.DecodeContext;
import app.flow.FlowSolver;
import app.metrics.GraphPartitioner;
import app.metrics.GraphTests;
import app.metrics.LayoutSnapshot;
import app.metrics.Levelizer;
import app.metrics.SubgraphFinder;
import app.support.Blocker;
import app.support.EdgeCollector;
import app.support.FlagArrayFactory;
import app.support.ListSorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IncrementalLayerer implements LayerSorter {

    /**
     * Default strategies. The setters reject null and configure only accepts matching instances,
     * so neither field is ever null during sortLayers.
     */
    private LayerSorter separateComponentsLayerer = new SequenceLayerSorter(new FlowSolver());
    private LayerOrderer layeredComponentsMerger = new DefaultLayerOrderer();
    
    /**
     * Tolerance below which a slack produced by repeated double subtraction counts as used up.
     */
    private static final double EPSILON = 0.001;
    
    /**
     * Replaces a strategy only when its key maps to an object of the required type. Absent keys,
     * null and values of other types leave the current strategy in place.
     */
    void configure(Map settings) {
        Object sep = settings.get("IncrementalLayerer.separateComponentsLayerer");
        if (sep instanceof LayerSorter) {
            setSeparateComponentsLayerer((LayerSorter) sep);
        }
        
        Object lm = settings.get("IncrementalLayerer.layeredComponentsMerger");
        if (lm instanceof LayerOrderer) {
            setLayeredComponentsMerger((LayerOrderer) lm);
        }
    }
    
    public void sortLayers(DecodeContext context, LayerSequence layerSequence, ElementLookup elementLookup) {
        // The flag is read once. Each loop below breaks after its current step when the flag is
        // true, so a set flag processes at most one item per loop.
        boolean bailOut = Options.bailOut;
        
        // Without a node filter in the context nothing is selected, and the layer sequence is left
        // unchanged.
        NodePredicate filter = context.lookup(Options.NODE_FILTER);
        if (filter == null) {
            return;
        }

        List selectedNodes = new ArrayList(64);
        NodeCursor nodeCursor = context.nodes();
        while (nodeCursor.valid()) {
            Node2 nextNode = nodeCursor.current();
            if (filter.test(nextNode)) {
                selectedNodes.add(nextNode);
            }
            nodeCursor.next();

            if (bailOut) {
                break;
            }
        }

        GraphObject mainGraph = new GraphObject();
        LayoutSnapshot.capture(context, mainGraph);
        
        // indexMarks is passed to countComponents and is read below as each node's component
        // number. componentIds starts as the identity 0..n-1, and some of its entries are later
        // overwritten with unassignedIndex.
        NodeMarks indexMarks = context.createNodeMarks();
        int numberOfComponents = GraphPartitioner.countComponents(context, indexMarks);
        int[] componentIds = new int[numberOfComponents];
        for (int i = 0; i < componentIds.length; i++) {
            componentIds[i] = i;

            if (bailOut) {
                break;
            }
        }

        // Maps a context node index to its auxiliary node in mainGraph: either the node of its
        // layer or, for selected nodes, a split node. null means the node is not represented.
        Node2[] layerToNode = new Node2[context.nodeCount()];

        EdgeMarks layerToLayerDistances = mainGraph.createEdgeMarks();
        EdgeMarks layerToLayerCounts = mainGraph.createEdgeMarks();
        NodeMarks levelMap = mainGraph.createNodeMarks();

        Node2[] indexToLayerNode = new Node2[layerSequence.size()];
        // Component number of the first node in the first layer, or -1 for an empty sequence. From
        // here on it is the shared marker for components that already have layered nodes.
        int unassignedIndex = layerSequence.size() > 0 ? indexMarks.get(layerSequence.layer(0).chain().first()) : -1;

        EdgeList layerToLayerEdges = new EdgeList();

        // Each layer gets one auxiliary node. Every node in the layer is mapped to that node, and
        // its component is marked with unassignedIndex in componentIds.
        for (int i = 0; i < indexToLayerNode.length; i++) {
            Node2 layerNode = mainGraph.createNode();
            indexToLayerNode[i] = layerNode;

            int size = 0;
            
            Cell cell = layerSequence.layer(i).chain().head();
            while (cell != null) {
                Node2 nextNode = (Node2) cell.value();
                size += nextNode.size();
                layerToNode[nextNode.index()] = layerNode;
                componentIds[indexMarks.get(nextNode)] = unassignedIndex;

                cell = cell.next();

                if (bailOut) {
                    break;
                }
            }

            // Consecutive layer nodes are chained from layer i-1 to layer i with count 1 and a
            // distance equal to the summed size of layer i. For example, a layer holding nodes of
            // size 2 and 3 gives distance 5.
            if (i > 0) {
                Edge e = mainGraph.createEdge(indexToLayerNode[i - 1], layerNode);
                layerToLayerEdges.add(e);
                layerToLayerCounts.put(e, 1);
                layerToLayerDistances.put(e, size);
            }
        }

        // Copies the marker from componentIds into indexMarks, so every node of a component with
        // layered nodes now carries unassignedIndex instead of its component number.
        NodeCursor relevantNodeCursor = context.nodes();
        while (relevantNodeCursor.valid()) {
            Node2 nextNode = relevantNodeCursor.current();
            if (componentIds[indexMarks.get(nextNode)] == unassignedIndex) {
                indexMarks.put(nextNode, unassignedIndex);
            }
            relevantNodeCursor.next();

            if (bailOut) {
                break;
            }
        }

        // Only selected nodes in such components get a split node, which overwrites any layer
        // mapping they had. Links follow non-reversed edges to neighbours that are already mapped,
        // so a selected node processed earlier is visible to later ones, while unmapped neighbours
        // are skipped.
        List newEdges = new ArrayList(selectedNodes.size() + 32);
        Iterator nodeLoopIterator = selectedNodes.iterator();
        while (nodeLoopIterator.hasNext()) {
            Node2 nextNode = (Node2) nodeLoopIterator.next();
            if (indexMarks.get(nextNode) == unassignedIndex) {
                Node2 splitNode = mainGraph.createNode();
                layerToNode[nextNode.index()] = splitNode;

                // An out-edge to a mapped target yields a link from the target's auxiliary node
                // into the split node, that is, against the edge direction. A repeated link keeps
                // count 1 and raises its distance by 1.
                Edge nextEdge = nextNode.firstOutEdge();
                while (nextEdge != null) {
                    if (!nextEdge.isReversed()) {
                        Node2 edgeTargetNode = layerToNode[nextEdge.target().index()];
                        if (edgeTargetNode != null) {
                            Edge connector = edgeTargetNode.edgeTo(splitNode);
                            if (null == connector) {
                                connector = mainGraph.createEdge(edgeTargetNode, splitNode);
                                newEdges.add(connector);
                                layerToLayerDistances.put(connector, 1);
                                layerToLayerCounts.put(connector, 1);
                            } else {
                                layerToLayerDistances.put(connector, layerToLayerDistances.get(connector) + 1);
                            }
                        }
                    }

                    nextEdge = nextEdge.nextOutEdge();

                    if (bailOut) {
                        break;
                    }
                }

                // In-edges mirror the loop above: the link runs from the split node to the
                // source's auxiliary node, again against the edge direction.
                nextEdge = nextNode.firstInEdge();
                while (nextEdge != null) {
                    if (!nextEdge.isReversed()) {
                        Node2 edgeSourceNode = layerToNode[nextEdge.source().index()];
                        if (edgeSourceNode != null) {
                            Edge connector = splitNode.edgeTo(edgeSourceNode);
                            if (null == connector) {
                                connector = mainGraph.createEdge(splitNode, edgeSourceNode);
                                newEdges.add(connector);
                                layerToLayerDistances.put(connector, 1);
                                layerToLayerCounts.put(connector, 1);
                            } else {
                                layerToLayerDistances.put(connector, layerToLayerDistances.get(connector) + 1);
                            }
                        }
                    }

                    nextEdge = nextEdge.nextInEdge();

                    if (bailOut) {
                        break;
                    }
                }
            }
        }

        // Layer-to-layer edges get a weight above the number of edges, the newly
        // created edges a weight of 1. The edges that balanceLayers marks are
        // passed to removeEdge before and after the levels are assigned.
        {
            EdgeMarks bitflags = FlagArrayFactory.newEdgeMarks();

            // Example: with 3 layer edges and 4 new edges, each layer edge weighs 8, more than all
            // new edges together. So in the descending order used by balanceLayers, any hidden
            // layer edge is tried before any new edge.
            int minimalLength = 1*(mainGraph.edgeCount()+1); 

            EdgeCursor it = layerToLayerEdges.cursor();
            while (it.valid()) {
                bitflags.put(it.current(), minimalLength);
                it.next();

                if (bailOut) {
                    break;
                }
            }

            Iterator edgeIterator = newEdges.iterator();
            while (edgeIterator.hasNext()) {
                Edge e = (Edge) edgeIterator.next();
                bitflags.put(e, 1);
                if (bailOut) {
                    break;
                }
            }

            // E stays empty when balanceLayers returns early on a trivial graph, and then no new
            // edge is dropped.
            EdgeMarks E = FlagArrayFactory.newEdgeMarks();
            balanceLayers(mainGraph, E, bitflags);

            EdgeList edgeList = new EdgeList();

            // Only new edges are checked against E, so layer-to-layer edges are never removed
            // here.
            edgeIterator = newEdges.iterator();
            while (edgeIterator.hasNext()) {
                Edge e = (Edge) edgeIterator.next();
                if (E.contains(e)) {
                    mainGraph.removeEdge(e);
                    edgeList.add(e);
                }

                if (bailOut) {
                    break;
                }
            }
            // Levels are computed on the graph with the dropped links removed, using the distances
            // and counts recorded above.
            Levelizer.assignLevels(mainGraph, levelMap, layerToLayerDistances, layerToLayerCounts);
            it = edgeList.cursor();
            while (it.valid()) {
                mainGraph.removeEdge(it.current());
                it.next();

                if (bailOut) {
                    break;
                }
            }
        }

        // The smallest level becomes layer index 0, and every other index is a level minus
        // minLevel.
        int minLevel = Integer.MAX_VALUE;
        NodeCursor nc = mainGraph.nodes();
        while (nc.valid()) {
            minLevel = Math.min(minLevel, levelMap.get(nc.current()));
            nc.next();

            if (bailOut) {
                break;
            }
        }

        {
            // accumulatedInsertionCount is the current index of layer i after the empty layers
            // inserted so far. Example: layer 0 at level 0 advances it to 1. Layer 1 at level 3
            // then needs 3-0-1=2 empty layers at indices 1 and 2, and ends up at index 3.
            int accumulatedInsertionCount = 0;
            for (int i = 0; i < indexToLayerNode.length; i++) {
                int insertionCount = levelMap.get(indexToLayerNode[i]) - minLevel - accumulatedInsertionCount;
                while (insertionCount > 0) {
                    layerSequence.insertLayer((byte) 0, accumulatedInsertionCount);
                    accumulatedInsertionCount++;
                    insertionCount--;

                    if (bailOut) {
                        break;
                    }
                }

                accumulatedInsertionCount++;

                if (bailOut) {
                    break;
                }
            }
        }


        Iterator selectedNodeIterator;
        Node2 extendedNode;
        selectedNodeIterator = selectedNodes.iterator();
        insertionLoop:
        while (selectedNodeIterator.hasNext()) {
            Node2 nextNode = (Node2) selectedNodeIterator.next();
            // Nodes of components without layered nodes are skipped here and handled by the
            // per-component loop below.
            if (unassignedIndex != indexMarks.get(nextNode)) {
                continue;
            }

            // The split node's level gives the target layer. Missing layers are appended empty
            // until the index exists; for example, index 5 on a 4-layer sequence adds layers 4 and
            // 5.
            extendedNode = layerToNode[nextNode.index()];
            if (null != extendedNode) {
                int index = levelMap.get(extendedNode) - minLevel;
                while (index >= layerSequence.size()) {
                    layerSequence.insertLayer((byte) 0, layerSequence.size());
                    if (bailOut) {
                        break insertionLoop;
                    }
                }
                layerSequence.layer(index).add(nextNode);
            } else {
                // An unmapped node goes to the first layer, which is created if the sequence is
                // empty.
                if (0 == layerSequence.size()) {
                    layerSequence.insertLayer((byte) 0, 0);
                }
                layerSequence.layer(0).add(nextNode);
            }

            if (bailOut) {
                break;
            }
        }

        // Each componentIds entry other than unassignedIndex is a component without layered nodes.
        // Its number is given to the blocker, a copy of the sequence is layered by
        // separateComponentsLayerer, and the merger combines that copy back into layerSequence.
        Blocker blocker = new Blocker(context, indexMarks);
        int deltaID3;
        int mark = 0;
        while (mark < componentIds.length) {
            deltaID3 = componentIds[mark];

            if (bailOut) {
                return;
            }

            if (deltaID3 != unassignedIndex) {
                blocker.add(new Integer(deltaID3));

                // The copy is taken after the earlier merges, so each later component starts from
                // the layers produced for the earlier ones.
                LayerSequence separateComponentSequence = layerSequence.copy();
                this.separateComponentsLayerer.sortLayers(context, separateComponentSequence, elementLookup);

                this.layeredComponentsMerger.merge(context, elementLookup, separateComponentSequence, layerSequence);
            }
            mark++;
        }

        blocker.finish();

        // Gives the component marks obtained at the start back to the context.
        context.restoreMarks(indexMarks);
    }

    // Hides every edge whose slack is used up along the edge lists returned by
    // SubgraphFinder, then re-inserts the hidden edges by descending weight.
    // Edges that stay hidden because GraphTests.isTrivial fails are marked in E.
    private static void balanceLayers(GraphObject mainGraph, EdgeMarks E, final NodePredicate nodeWeight) {
        boolean bailOut = Options.bailOut;
        
        // A trivial graph needs no hiding, so E keeps whatever the caller put in it.
        if (GraphTests.isTrivial(mainGraph)) {
            return;
        }

        EdgeCollector edgeCollector = new EdgeCollector(mainGraph);
        EdgeMarks slacks = FlagArrayFactory.newEdgeMarks();

        EdgeCursor it;
        it = mainGraph.edges();
        while (it.valid()) {
            Edge e = it.current();
            // Each edge's slack starts at the weight given by the predicate. Reversed edges are
            // hidden at once and stay marked in E.
            slacks.put(e, nodeWeight.weight(e));
            E.put(e, false);

            if (e.isReversed()) {
                edgeCollector.collect(e);
                E.put(e, true);
            }

            it.next();

            if (bailOut) {
                break;
            }
        }

        EdgeList touchingEdges = new EdgeList();

        // Each pass subtracts the chain's minimum slack from every edge on it and hides the edges
        // that reach zero. The minimum edge always drops below EPSILON, so each pass hides at
        // least one edge. Example: slacks 8, 1, 1 become 7, 0, 0, and two edges are hidden.
        while (true) {
            EdgeList chain = SubgraphFinder.findLeaves(mainGraph, true);
            if (chain.isEmpty()) {
                break;
            }

            double minimumSlack = Double.MAX_VALUE;

            it = chain.cursor();
            while (it.valid()) {
                double slack = slacks.getDouble(it.current());
                if (slack < minimumSlack) {
                    minimumSlack = slack;
                }

                it.next();

                if (bailOut) {
                    break;
                }
            }

            it = chain.cursor();
            while (it.valid()) {
                Edge edge = it.current();
                double slack = slacks.getDouble(edge) - minimumSlack;
                slacks.put(edge, slack);

                if (slack < EPSILON) {
                    edgeCollector.collect(edge);
                    touchingEdges.add(edge);
                }

                it.next();

                if (bailOut) {
                    break;
                }
            }

            if (bailOut) {
                break;
            }
        }

        final NodePredicate topDownNodeWeight = nodeWeight;
        // Both weights are negated before comparing, which puts heavier edges first.
        Comparator comparator = new Comparator() {
            private final NodePredicate predicate = topDownNodeWeight;

            public int compare(Object o1, Object o2) {
                double weight1 = predicate.weight(o1);
                double weight2 = predicate.weight(o2);
                return ListSorter.compare(-weight1, -weight2);
            }
        };
        touchingEdges.sort(comparator);

        // Each hidden edge is restored on its own. If the graph is then no longer trivial, the
        // edge is hidden again and marked in E; otherwise it stays restored.
        it = touchingEdges.cursor();
        while (it.valid()) {
            Edge e = it.current();
            edgeCollector.release(e);
            if (!GraphTests.isTrivial(mainGraph)) {
                edgeCollector.collect(e);
                E.put(e, true);
            }
            it.next();

            if (bailOut) {
                break;
            }
        }
        edgeCollector.finish();
    }

    public LayerSorter getSeparateComponentsLayerer() {
        return this.separateComponentsLayerer;
    }

    /**
     * Null is rejected with IllegalArgumentException, so sortLayers never sees a null strategy.
     */
    public void setSeparateComponentsLayerer(LayerSorter separateComponentsLayerer) {
        if (separateComponentsLayerer == null) {
            throw new IllegalArgumentException();
        }
        this.separateComponentsLayerer = separateComponentsLayerer;
    }

    public LayerOrderer getLayeredComponentsMerger() {
        return this.layeredComponentsMerger;
    }

    /**
     * Rejects null for the same reason as the other setter.
     */
    public void setLayeredComponentsMerger(LayerOrderer layeredComponentsMerger) {
        if (layeredComponentsMerger == null) {
            throw new IllegalArgumentException();
        }
        this.layeredComponentsMerger = layeredComponentsMerger;
    }

}
