/*
 * Adds nodes that the graph's component data provider contains to an existing layering. Layers
 * already in the segment view are chained in an auxiliary graph, those nodes in the same component
 * are attached through weighted edges, and a path-length computation gives each auxiliary node a
 * position. Empty layers are then inserted so the old layers reach their positions, and the added
 * nodes go into theirs. Every other component label gets a fresh sub view, laid out by
 * separateComponentsLayerer and merged in by layeredComponentsMerger. Component labels live in a
 * node store borrowed from the source graph and released at the end of layer.
 */
package app.curve.segment;

import graph.centrality.GraphPartitions;
import graph.centrality.PathLengths;
import app.layout.LayoutGraph;
import app.layout.align2.Aligner;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.transform.OrderBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IncrementalLayerer implements SegmentLayerer {
    /**
     * Lays out each component not touched by the existing layers; the constructor and setter keep
     * it non-null.
     */
    private SegmentLayerer separateComponentsLayerer;
    private NodeSize layeredComponentsMerger;

    public IncrementalLayerer() {
        separateComponentsLayerer = new Dispatcher(new Aligner());
        layeredComponentsMerger = new DefaultNodeSize();
    }

    /**
     * Values under the two keys replace the current strategies only when they have the right type;
     * missing, null or mistyped entries keep the current ones.
     */
    void configure(Map config) {
        Object obj;

        obj = config.get("IncrementalLayerer.separateComponentsLayerer");
        if(obj instanceof SegmentLayerer) {
            setSeparateComponentsLayerer((SegmentLayerer)obj);
        }

        obj = config.get("IncrementalLayerer.layeredComponentsMerger");
        if(obj instanceof NodeSize) {
            setLayeredComponentsMerger((NodeSize)obj);
        }
    }

    public void layer(LayoutGraph sourceGraph, SegmentView segmentView,
            ElementLookup lookup) {
        DataProvider componentDP =
                sourceGraph.getDataProvider(Main.COMPONENT_KEY);
        // Without the provider the method returns before borrowing the node store, leaving the
        // view as it is.
        if(componentDP == null) {
            return;
        }
        ArrayList isolates = new ArrayList(64);

        NodeCursor nc = sourceGraph.nodeCursor();
        while(nc.valid()) {
            Node node = nc.node();
            if(componentDP.contains(node)) {
                isolates.add(node);
            }
            nc.next();
        }

        // auxiliary graph: one node per existing layer, chained in layer order
        Graph auxGraph = new Graph();
        TypedStore componentStore = sourceGraph.nodeStore();
        // labelComponents writes a label for each node into componentStore and returns the label
        // count. components maps each label to the label it is merged into, starting as the
        // identity.
        int[] components = new int[GraphPartitions.labelComponents(sourceGraph,
                componentStore)];
        for(int i = 0; i < components.length; ++i) {
            components[i] = i;
        }
        Node[] auxLookup = new Node[sourceGraph.nodeCount()];

        EdgeMap auxMinLength = auxGraph.createEdgeMap();
        EdgeMap capacity = auxGraph.createEdgeMap();
        TypedStore auxLayer = auxGraph.createNodeStore();
        TypedStore fakeNode = auxGraph.createNodeStore();

        Node[] auxLayerNode = new Node[segmentView.size()];
        // Seeds anchorLength and scales the higher length of each rerouted edge below; for
        // example, 5 layers and 3 added nodes give 10.
        int maxMinLength = segmentView.size() + isolates.size() + 2;
        int component = -1;
        if (segmentView.size() > 0) {
            // The merged component's label is read through the first layer. It stays -1 for an
            // empty view, which matches no label, so no node is attached and every component is
            // laid out separately.
            component = componentStore.getInt(segmentView.get(0).node()
                    .weight());
        }
        int anchorLength = maxMinLength;
        for (int i = 0; i < auxLayerNode.length; ++i) {
            Node auxNode = auxGraph.createNode();
            auxLayerNode[i] = auxNode;
            int size = 0;
            // Sums the weights of the layer's source nodes as the layer size, maps each node to
            // this auxiliary node, and marks its component as merged.
            for (ListCell c = segmentView.get(i).node().nodeCursor(); c != null;
                    c = c.next()) {
                Node sourceNode = (Node)c.value();
                size += sourceNode.weight();
                auxLookup[sourceNode.index()] = auxNode;
                components[componentStore.getInt(sourceNode)] = component;
            }
            // Consecutive layers are chained with capacity 1 and a minimum length equal to the
            // later layer's size. For example, sizes 3, 12 and 4 with maxMinLength 10 give edges
            // of 12 and 4, and anchorLength 12.
            if (i > 0) {
                Edge auxEdge = auxGraph.createEdge(auxLayerNode[i - 1],
                        auxNode);
                capacity.setInt(auxEdge, 1);
                auxMinLength.setInt(auxEdge, size);
                anchorLength = Math.max(anchorLength, size);
            }
        }

        // every component touched by the existing layers is merged into one
        nc = sourceGraph.nodeCursor();
        // Relabels every node whose component was touched, so later comparisons with component
        // treat all of them as one component.
        while(nc.valid()) {
            Node n = nc.node();
            if(components[componentStore.getInt(n)] == component) {
                componentStore.setInt(n, component);
            }
            nc.next();
        }

        List floatingSelfLoops = new ArrayList(isolates.size() + 32);
        // Each added node in the merged component gets its own auxiliary node, linked to those of
        // neighbours already mapped: layer nodes or added nodes visited earlier. A link between
        // two added nodes is therefore made when the later one is visited, and reversed edges are
        // skipped.
        for (Iterator it = isolates.iterator(); it.hasNext();) {
            Node node = (Node)it.next();
            if(componentStore.getInt(node) != component) {
                continue;
            }
            Node auxNode = auxGraph.createNode();
            auxLookup[node.index()] = auxNode;
            int selfLoopSize = 0;
            for (Edge edge = node.firstOutEdge(); edge != null;
                    edge = edge.nextOutEdge()) {
                if(edge.isReversed()) {
                    continue;
                }
                ++selfLoopSize;
                Node relativeNode = auxLookup[edge.target().index()];
                // For an out edge, the auxiliary edge runs from the target's auxiliary node to
                // this node's. Parallel source edges raise its minimum length by 1 each instead of
                // adding edges.
                if (relativeNode != null) {
                    Edge auxEdge = relativeNode.findEdge(auxNode);
                    if (auxEdge == null) {
                        auxEdge = auxGraph.createEdge(relativeNode, auxNode);
                        floatingSelfLoops.add(auxEdge);
                        auxMinLength.setInt(auxEdge, 1);
                    } else {
                        auxMinLength.setInt(auxEdge, auxMinLength.getInt(auxEdge) + 1);
                    }
                }
            }

            for (Edge inEdge = node.firstInEdge(); inEdge != null;
                    inEdge = inEdge.nextInEdge()) {
                if(inEdge.isReversed()) {
                    continue;
                }
                ++selfLoopSize;
                Node relativeNode = auxLookup[inEdge.source().index()];
                if (relativeNode != null) {
                    Edge auxEdge = auxNode.findEdge(relativeNode);
                    if (auxEdge == null) {
                        auxEdge = auxGraph.createEdge(auxNode, relativeNode);
                        floatingSelfLoops.add(auxEdge);
                        auxMinLength.setInt(auxEdge, 1);
                    } else {
                        auxMinLength.setInt(auxEdge, auxMinLength.getInt(auxEdge) + 1);
                    }
                }
            }
        }

        // route each new edge over a fake node so it gets weighted lengths
        for (int i = 0; i < floatingSelfLoops.size(); ++i) {
            Edge floatingEdge = (Edge)floatingSelfLoops.get(i);
            int cap = auxMinLength.getInt(floatingEdge);
            int lowerCap = cap * anchorLength;
            int higherCap = maxMinLength * lowerCap;
            Node auxNode = auxGraph.createNode();
            fakeNode.setBoolean(auxNode, true);
            Edge auxEdge = auxGraph.createEdge(auxNode, floatingEdge.source());
            capacity.setInt(auxEdge, 1);
            auxMinLength.setInt(auxEdge, lowerCap);
            auxMinLength.setInt(floatingEdge, higherCap);
            auxGraph.reconnect(floatingEdge, auxNode, floatingEdge.target());
        }

        // The positions are read back from auxLayer after this call.
        PathLengths.computeLength(auxGraph, auxLayer, auxMinLength, capacity);

        // Holds the smallest position among non-fake nodes, so subtracting it puts the first real
        // node at index 0.
        int maxLength = Integer.MAX_VALUE;
        for(NodeCursor nc2 = auxGraph.nodeCursor(); nc2.valid(); nc2.next()) {
            Node node = nc2.node();
            if (fakeNode.getBoolean(node)) {
                continue;
            }
            maxLength = Math.min(maxLength, auxLayer.getInt(node));
        }

        // insert empty layers so the existing layers reach their computed positions
        int offset = 0;
        // offset counts layers already in place. For example, positions 0, 2 and 3 insert one
        // empty layer at index 1 and leave the others as they are.
        for(int i = 0; i < auxLayerNode.length; ++i) {
            int layerIndex =
                    auxLayer.getInt(auxLayerNode[i]) - maxLength;
            for(; layerIndex > offset; ++offset) {
                segmentView.getAt((byte)0, offset);
            }
            ++offset;
        }

        for (Iterator it = isolates.iterator(); it.hasNext();) {
            Node node = (Node)it.next();
            if(componentStore.getInt(node) != component) {
                continue;
            }
            Node auxNode = auxLookup[node.index()];
            if(auxNode != null) {
                int layerIndex =
                        auxLayer.getInt(auxNode) - maxLength;
                // A node placed beyond the last layer gets new layers appended until its index
                // exists.
                while (layerIndex >= segmentView.size()) {
                    segmentView.getAt((byte)0, segmentView.size());
                }
                segmentView.get(layerIndex).add(node);
                continue;
            }
            if(segmentView.size() == 0) {
                segmentView.getAt((byte)0, 0);
            }
            segmentView.get(0).add(node);
        }

        // layer the remaining components separately and merge them in
        OrderBuilder orderBuilder = new OrderBuilder(sourceGraph, componentStore);

        // Labels still mapped to themselves were not touched by the existing layers. Each is added
        // to orderBuilder, laid out in a fresh sub view and merged into segmentView; build runs
        // once after all of them.
        for(int i = 0; i < components.length; ++i) {
            int comp = components[i];
            if(comp == component) {
                continue;
            }
            orderBuilder.add(new Integer(comp));
            SegmentView sub = segmentView.next();
            separateComponentsLayerer.layer(sourceGraph, sub, lookup);
            layeredComponentsMerger.merge(sourceGraph, lookup, sub, segmentView);
        }

        orderBuilder.build();

        // Releases the store borrowed at the start, after the last read of component labels.
        sourceGraph.releaseNodeStore(componentStore);
    }

    /**
     * Sets the layerer used for the separate components.
     *
     * @param separateComponentsLayerer the layerer, must not be null
     */
    public void setSeparateComponentsLayerer(
            SegmentLayerer separateComponentsLayerer) {
        // Rejecting null here keeps layer from calling through a null layerer.
        if (separateComponentsLayerer == null) {
            throw new NullPointerException();
        }
        this.separateComponentsLayerer = separateComponentsLayerer;
    }

    /**
     * Returns the layerer used for the separate components.
     *
     * @return the layerer
     */
    public SegmentLayerer getSeparateComponentsLayerer() {
        return separateComponentsLayerer;
    }

    /**
     * Sets the merger that combines the layered components.
     *
     * @param layeredComponentsMerger the merger, must not be null
     */
    public void setLayeredComponentsMerger(NodeSize layeredComponentsMerger) {
        if (layeredComponentsMerger == null) {
            throw new NullPointerException();
        }
        this.layeredComponentsMerger = layeredComponentsMerger;
    }

    /**
     * Returns the merger that combines the layered components.
     *
     * @return the merger
     */
    public NodeSize getLayeredComponentsMerger() {
        return layeredComponentsMerger;
    }

}
