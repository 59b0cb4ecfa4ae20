/*
 * Recomputes the layer of every node in a grouped layered graph under constraints built from the
 * current layering, then rebuilds the segment list from the result. compact records node and edge
 * order and calls compactSubtree, constrainEdges, compactEdges, createSequenceNodes and
 * applyConstraints to fill one constraint graph. It then lets a ConstraintLayerer assign layers in
 * compact mode, removes the helper nodes and edges, and reorders nodes and edges by the recorded
 * positions. A group is represented by a left and a right border node held in the shared leftMap
 * and rightMap, with the border layers in a third node map. compactSubtree must run first because
 * the later steps read those borders. Groups marked by the keep-layers provider, and groups nested
 * in them, keep their inner layer structure instead of being re-layered freely.
 */
package app.curve.segment;

import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.layout.align2.ConstraintGraph;
import app.layout.align2.ConstraintLayerer;
import app.layout.align2.Evaluator;
import graph.transform.NumberUtil;
import java.util.Collection;
import java.util.HashMap;

class LayerCompactor
{
    /**
     * Gives the key under which a node is entered in the constraint graph. A new LayerNodeProvider
     * is created on each compact run. It is also installed as the node id provider while layers
     * are assigned.
     */
    DataProvider provider;
    /**
     * Marks the graph or a group whose layers must be kept. isGroupedWith reads it. It is null
     * when the graph has nothing registered under the key, and then no node keeps its layers.
     */
    private DataProvider keepLayersKey;

    private LayerCompactor()
    {
    }

    /**
     * Does nothing unless the graph carries a grouping feature. The segment list is only replaced
     * on the full run; the early exits leave it untouched.
     */
    public void compact(LayoutGraph graph, SegmentView segments, ElementLookup elements)
    {
        final boolean flag = FixedGroupingState.flag;
        final DataProvider featureProvider = graph.getDataProvider(FixedGroupingState.featureKey);

        if (featureProvider == null)
        {
            return;
        }
        else
        {
            // Created only once a grouping feature exists. Every constraint added by the helpers
            // below is keyed through it.
            this.provider = new LayerNodeProvider(this);
        }

        final GroupingFeature feature = (GroupingFeature) featureProvider.get(graph);

        // prepare is paired with restore on both exits below: the early return and the end of
        // constraint building.
        feature.prepare();

        // A flat graph has no groups, so there is nothing to compact and the existing layering
        // stays as it is.
        if (!feature.isActive() || GroupHelper.isFlat(graph))
        {
            feature.restore();
            return;
        }
        else
        {
            // Fetched anew on each run. When it is null, isGroupedWith answers false for every
            // node and for the graph.
            this.keepLayersKey = graph.getDataProvider("y.layout.hierarchic.incremental.LayerCompactor.KEEP_LAYERS_DPKEY");

            // leftMap and rightMap take each group to its border nodes. nodeIndices holds each
            // original node's index for the final sortNodes call.
            final TypedStore leftMap = graph.createNodeMap();
            final TypedStore rightMap = graph.createNodeMap();
            final TypedStore nodeIndices = graph.createNodeMap();
            // Position of each edge in its target's in-edge list and in its source's out-edge
            // list. At the end the edge lists are sorted by these positions after helper edges
            // were added and removed.
            final EdgeMap leftEdges = graph.createEdgeMap();
            final EdgeMap rightEdges = graph.createEdgeMap();
            // Snapshot of each segment's nodes, taken before any dummy node exists. Only these
            // nodes are put back into the rebuilt segments, so helper nodes can never end up in a
            // segment.
            final ElementList[] nodeLists = new ElementList[segments.size()];

            label181:
            {
                int i = 0;

                while (i < segments.size())
                {
                    final ElementList nodes = segments.get(i).getNodes();

                    nodeLists[i] = nodes;
                    for (final NodeCursor nIt = nodes.nodes(); nIt.isValid(); nIt.next())
                    {
                        final Node3 v = nIt.node();

                        // Recorded while the graph still holds only original nodes, so the indices
                        // describe the order before any helper node is added.
                        nodeIndices.setInt(v, v.index());
                        // remember the original order of the in and out edges
                        int edgeIndex = 0;
                        if (flag)
                        {
                            break label181;
                        }

                        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge())
                        {
                            leftEdges.setInt(e, edgeIndex++);
                            if (flag)
                            {
                                break;
                            }
                        }
                        // In-edges and out-edges are numbered separately, both from zero. A node
                        // with two in-edges and one out-edge gets in-positions 0 and 1 and
                        // out-position 0.
                        int rightEdgeIndex = 0;

                        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
                        {
                            rightEdges.setInt(e, rightEdgeIndex++);
                            if (flag)
                            {
                                break;
                            }
                        }
                        if (flag)
                        {
                            break;
                        }
                    }
                    ++i;
                    if (flag)
                    {
                        break;
                    }
                }
            }
            // The layerer is held in constraintGraph and the constraints go into sequenceGraph,
            // which all helper methods below receive as their constraint graph.
            final ConstraintLayerer constraintGraph = new ConstraintLayerer();
            final ConstraintGraph sequenceGraph = ConstraintLayerer.createConstraintGraph(graph);
            // dummy nodes created for the group bounds, removed again after layering
            final ElementList seqNodeList = new ElementList();
            // The helpers receive this map under the name nodeIndices. It holds the current layer
            // of each group border node, written by compactChildren and computeExtremes.
            final TypedStore originalNodeEntries = graph.createNodeMap();

            final DataProvider originalNodeGrouping = graph.getDataProvider(GroupingKeys.nodeGroupKey);
            final LayerNodeMapper layerNodeMapper = new LayerNodeMapper(this, originalNodeGrouping);

            // The node group provider is replaced by a LayerNodeMapper wrapping the original while
            // constraints are built. It is put back right after applyConstraints and before
            // layering.
            graph.addDataProvider(GroupingKeys.nodeGroupKey, layerNodeMapper);
            // Must come first: compactEdges, createSequenceNodes and applyConstraints read the
            // borders and border layers stored here. A null parent starts at the graph root.
            compactSubtree(graph, sequenceGraph, elements, null, leftMap, rightMap, seqNodeList, originalNodeEntries);
            constrainEdges(graph, sequenceGraph, elements);
            compactEdges(graph, leftMap, rightMap, elements, sequenceGraph, originalNodeEntries);
            // Null when the graph has no sequence; otherwise the chain nodes, which cleanup
            // removes again.
            final Node3[] sequenceNodes = createSequenceNodes(graph, leftMap, rightMap, sequenceGraph);
            // segments.size() is still the old layer count here; applyConstraints uses it to
            // recognise nodes on the last layer.
            applyConstraints(graph, leftMap, rightMap, sequenceGraph, elements, segments.size());
            graph.addDataProvider(GroupingKeys.nodeGroupKey, originalNodeGrouping);
            feature.restore();
            // Receives the layer chosen for each node. Edges listed in originalNodeEdges after
            // assignLayers are removed in cleanup.
            final TypedStore originalNodeLayers = graph.createNodeMap();
            final EdgeList originalNodeEdges = new EdgeList();

            constraintGraph.setCompact(true);
            final DataProvider nonGroupLayers = graph.getDataProvider(Layouter.nodeIdKey);

            // The node id provider is replaced by this.provider only while assignLayers runs. The
            // finally block removes it and reinstates the earlier provider, or leaves none if
            // there was none, even when assignLayers throws.
            graph.addDataProvider(Layouter.nodeIdKey, this.provider);

            try
            {
                constraintGraph.assignLayers(graph, originalNodeLayers, originalNodeEdges);
            }
            finally
            {
                graph.removeDataProvider(Layouter.nodeIdKey);
                if (nonGroupLayers != null)
                {
                    graph.addDataProvider(Layouter.nodeIdKey, nonGroupLayers);
                }
            }

            cleanup:
            {
                // Removes the listed edges first, then the group border dummies, then the sequence
                // chain nodes. Afterwards the graph holds only the nodes that normalize and the
                // segment rebuild should see.
                for (final EdgeCursor edgeCursor = originalNodeEdges.edges(); edgeCursor.isValid(); edgeCursor.next())
                {
                    graph.removeEdge(edgeCursor.edge());
                    if (flag)
                    {
                        break cleanup;
                    }
                }
                for (final NodeCursor nCursor = seqNodeList.nodes(); nCursor.isValid(); nCursor.next())
                {
                    final Node3 seqNode = nCursor.node();

                    graph.removeNode(seqNode);
                    if (flag)
                    {
                        break cleanup;
                    }
                }
                // sequenceNodes is null when createSequenceNodes found no sequence, so there is
                // nothing more to remove.
                if (sequenceNodes != null)
                {
                    for (int i = 0; i < sequenceNodes.length; ++i)
                    {
                        if (flag)
                        {
                            break cleanup;
                        }
                        graph.removeNode(sequenceNodes[i]);
                    }
                }
            }
            final TypedStore newLayers = graph.createNodeMap();
            final Evaluator evaluator = new Evaluator();

            // layerCount is the number of segments the list is rebuilt with, and newLayers gives
            // the segment index of each remaining node.
            final int layerCount = evaluator.normalize(graph, originalNodeLayers, newLayers);
            final int oldLayerCount = segments.size();

            // Removing index 0 repeatedly clears all old segments. Then layerCount empty segments
            // are inserted, each at position 0.
            for (int i = 0; i < oldLayerCount; ++i)
            {
                segments.remove(0);
                if (flag)
                {
                    break;
                }
            }
            for (int i = 0; i < layerCount; ++i)
            {
                segments.insert((byte) 0, 0);
                if (flag)
                {
                    break;
                }
            }

            label144:

            for (int i = 0; i < nodeLists.length; ++i)
            {
                // Each node from the snapshot goes into the segment given by its new layer. The
                // old segments were dropped whole, so no node is left in a stale segment.
                for (final NodeCursor nIt = nodeLists[i].nodes(); nIt.isValid(); nIt.next())
                {
                    final Node3 v = nIt.node();

                    segments.get(newLayers.getInt(v)).add(v);
                    if (flag)
                    {
                        break label144;
                    }
                }
                if (flag)
                {
                    break;
                }
            }
            // The constraint graph and the layer maps are no longer needed once the segments are
            // filled.
            sequenceGraph.dispose();
            graph.disposeNodeMap(originalNodeLayers);
            graph.disposeNodeMap(newLayers);
            graph.disposeNodeMap(originalNodeEntries);
            // Nodes are sorted by a comparator built from the indices saved at the start. Each
            // node's in-edges and out-edges are sorted by comparators built from the saved edge
            // positions.
            graph.sortNodes(new EdgeRemover(this, nodeIndices));

            final NodeCursor nIt = graph.nodes();

            while (nIt.isValid())
            {
                final Node3 v = nIt.node();

                v.sortInEdges(new LeftMarginSetter(this, leftEdges));
                v.sortOutEdges(new RightMarginSetter(this, rightEdges));
                nIt.next();
                if (flag)
                {
                    return;
                }
            }
            // nodeIndices, leftEdges and rightEdges are disposed only after the sorts that read
            // them. The border maps are released last.
            graph.disposeNodeMap(nodeIndices);
            graph.disposeEdgeMap(leftEdges);
            graph.disposeEdgeMap(rightEdges);
            graph.disposeNodeMap(rightMap);
            graph.disposeNodeMap(leftMap);
            return;
        }
    }

    /**
     * Relates each group to the nodes joined to it by edges. For a group with borders on layers
     * leftIndex..rightIndex and a neighbour spanning leftConstraint..rightConstraint, a neighbour
     * lying wholly after the group must start at least one layer after the right border. One lying
     * wholly before must end at least one layer before the left border. An overlapping neighbour
     * gets zero-distance constraints that keep each border on its present side.
     */
    protected void compactEdges(final LayoutGraph graph, final TypedStore leftMap, final TypedStore rightMap, final ElementLookup elements, final ConstraintGraph constraintGraph, final TypedStore nodeIndices)
    {
        final boolean flag = FixedGroupingState.flag;

        final GroupHelper helper = new GroupHelper(graph);
        // Marks edges already handled, so an edge between two groups is constrained from one end
        // only and is not processed again from the other group.
        final EdgeMap visited = graph.createEdgeMap();

        final NodeCursor nIt = graph.nodes();

        while (nIt.isValid())
        {
            final Node3 v = nIt.node();

            if (helper.isGroup(v))
            {
                final Node3 leftNode = (Node3) leftMap.get(v);
                final Node3 rightNode = (Node3) rightMap.get(v);

                // Groups without both borders are skipped. computeExtremes stores null borders for
                // a group it finds without children.
                if (leftNode != null && rightNode != null)
                {
                    // nodeIndices here is the border-layer map that compact passes as
                    // originalNodeEntries, not the node index map.
                    final int leftIndex = nodeIndices.getInt(leftNode);
                    final int rightIndex = nodeIndices.getInt(rightNode);
                    final EdgeList edgeList = new EdgeList(v.edges());

                    for (final EdgeCursor edgeCursor = edgeList.edges(); edgeCursor.isValid(); edgeCursor.next())
                    {
                        final Edge e = edgeCursor.edge();

                        if (visited.getBool(e))
                        {
                            continue;
                        }
                        final Node3 adjacentNode = e.opposite(v);

                        // skip edges between a group and its own content and edges between groups that keep their layers
                        final Node3 commonParent = helper.commonParent(v, adjacentNode);

                        if (commonParent == v || commonParent == adjacentNode || isGroupedWith(helper.getParent(v), graph, helper) && isGroupedWith(helper.getParent(adjacentNode), graph, helper))
                        {
                            visited.setBool(e, true);
                            continue;
                        }
                        final int leftConstraint;
                        final int rightConstraint;
                        final Node3 leftNeighbor;
                        final Node3 rightNeighbor;

                        // for an adjacent group node use the layers of its border nodes where they exist
                        if (helper.isGroup(adjacentNode))
                        {
                            // A neighbouring group without a stored border falls back to its own
                            // layer from elements on that side.
                            final Node3 l = (Node3) leftMap.get(adjacentNode);

                            if (l != null)
                            {
                                leftNeighbor = l;
                                leftConstraint = nodeIndices.getInt(leftNeighbor);
                            }
                            else
                            {
                                leftNeighbor = adjacentNode;
                                leftConstraint = elements.getData(adjacentNode).getLayer();
                            }

                            final Node3 r = (Node3) rightMap.get(adjacentNode);

                            if (r != null)
                            {
                                rightNeighbor = r;
                                rightConstraint = nodeIndices.getInt(rightNeighbor);
                            }
                            else
                            {
                                rightNeighbor = adjacentNode;
                                rightConstraint = elements.getData(adjacentNode).getLayer();
                            }
                        }
                        else
                        {
                            leftNeighbor = adjacentNode;
                            rightNeighbor = adjacentNode;
                            leftConstraint = elements.getData(adjacentNode).getLayer();
                            rightConstraint = elements.getData(adjacentNode).getLayer();
                        }

                        // Example: group borders on layers 2 and 4. A neighbour on layer 6 gives 4
                        // < 6, so it is kept at least one layer after the right border. A
                        // neighbour on layer 1 gives 1 < 2, so the left border stays at least one
                        // layer after it. A neighbour on layer 3 overlaps, so it stays at or after
                        // the left border and at or before the right border.
                        if (rightIndex < leftConstraint)
                        {
                            constraintGraph.addAfter(provider.get(rightNode), provider.get(leftNeighbor), 1);
                        }
                        else if (rightConstraint < leftIndex)
                        {
                            constraintGraph.addAfter(provider.get(rightNeighbor), provider.get(leftNode), 1);
                        }
                        else
                        {
                            // Equal layers add no constraint for that border, leaving the layerer
                            // free there.
                            if (leftIndex < leftConstraint)
                            {
                                constraintGraph.addAfter(provider.get(leftNode), provider.get(leftNeighbor), 0);
                            }
                            else if (leftIndex > leftConstraint)
                            {
                                constraintGraph.addBefore(provider.get(leftNode), provider.get(leftNeighbor), 0);
                            }
                            if (rightIndex < rightConstraint)
                            {
                                constraintGraph.addAfter(provider.get(rightNode), provider.get(rightNeighbor), 0);
                            }
                            else if (rightIndex > rightConstraint)
                            {
                                constraintGraph.addBefore(provider.get(rightNode), provider.get(rightNeighbor), 0);
                            }
                        }
                        visited.setBool(e, true);
                    }
                }
            }
            nIt.next();
            if (flag)
            {
                break;
            }
        }
        graph.disposeEdgeMap(visited);
        helper.dispose();
    }

    /**
     * Chooses how the inside of a group is constrained. Under a keep-layers group, or in a
     * keep-layers graph when parent is null, compactNodeLayer pins the existing layer structure.
     * Otherwise compactChildren recurses into child groups and frames the children with dummy
     * borders. Groups nested in a keep-layers group therefore get real nodes as borders, from
     * computeExtremes, instead of dummies. Each call creates and disposes its own GroupHelper.
     */
    protected void compactSubtree(final LayoutGraph graph, final ConstraintGraph constraintGraph, final ElementLookup elements, final Node3 parent, final TypedStore leftMap, final TypedStore rightMap, final ElementList seqNodeList, final TypedStore nodeIndices)
    {
        final GroupHelper helper = new GroupHelper(graph);

        if (isGroupedWith(parent, graph, helper))
        {
            compactNodeLayer(graph, constraintGraph, helper, elements, parent, leftMap, rightMap, seqNodeList, nodeIndices);
            if (FixedGroupingState.flag)
            {
                compactChildren(helper, parent, graph, constraintGraph, elements, leftMap, rightMap, seqNodeList, nodeIndices);
            }
        }
        else
        {
            compactChildren(helper, parent, graph, constraintGraph, elements, leftMap, rightMap, seqNodeList, nodeIndices);
        }
        helper.dispose();
        return;
    }

    /**
     * compacts the child groups first, then encloses the children of the parent between two dummy border nodes
     */
    private void compactChildren(GroupHelper helper, Node3 parent, LayoutGraph graph, ConstraintGraph constraints, ElementLookup elements, TypedStore leftMap, TypedStore rightMap, ElementList seqNodeList, TypedStore nodeIndices)
    {
        boolean flag = FixedGroupingState.flag;
        NodeCursor children = helper.getChildren(parent).nodes();

        // Child groups are handled first, so their borders and border layers exist before this
        // group refers to them below.
        while (children.isValid())
        {
            Node3 child = children.node();
            if (flag)
            {
                return;
            }

            if (helper.isGroup(child))
            {
                this.compactSubtree(graph, constraints, elements, child, leftMap, rightMap, seqNodeList, nodeIndices);
            }
            children.next();
            if (flag)
            {
                break;
            }
        }

        // The graph root gets no border nodes; for it only the recursion above is wanted.
        if (parent == null)
        {
            return;
        }
        // The dummies are placed at the origin and listed in seqNodeList, so compact removes them
        // after layering.
        Node3 leftDummy = graph.createNode();
        graph.setLocation(leftDummy, 0.0D, 0.0D);
        Node3 rightDummy = graph.createNode();

        graph.setLocation(rightDummy, 0.0D, 0.0D);
        leftMap.set(parent, leftDummy);
        rightMap.set(parent, rightDummy);
        seqNodeList.add(leftDummy);
        seqNodeList.add(rightDummy);

        // With no children, minLayer stays Integer.MAX_VALUE and maxLayer stays 0, and these
        // values are stored as the border layers.
        int minLayer = Integer.MAX_VALUE;
        int maxLayer = 0;

        layers:
        {
            for (children = helper.getChildren(parent).nodes(); children.isValid(); children.next())
            {
                Node3 child = children.node();

                if (flag)
                {
                    break layers;
                }

                // A child group is framed through its own borders: the left dummy at or before the
                // child's left border, the right dummy at or after its right border. A plain child
                // lies at or between the dummies. Example: a plain child on layer 3 and a child
                // group with borders on layers 1 and 4 give minLayer 1 and maxLayer 4.
                if (helper.isGroup(child))
                {
                    Node3 childLeft = (Node3) leftMap.get(child);

                    constraints.addAfter(provider.get(leftDummy), provider.get(childLeft), 0);
                    Node3 childRight = (Node3) rightMap.get(child);
                    constraints.addBefore(provider.get(rightDummy), provider.get(childRight), 0);
                    minLayer = Math.min(minLayer, nodeIndices.getInt(childLeft));
                    maxLayer = Math.max(maxLayer, nodeIndices.getInt(childRight));
                }
                else
                {
                    constraints.addAfter(provider.get(leftDummy), provider.get(child), 0);
                    constraints.addBefore(provider.get(rightDummy), provider.get(child), 0);
                    minLayer = Math.min(minLayer, elements.getData(child).getLayer());
                    maxLayer = Math.max(maxLayer, elements.getData(child).getLayer());
                }
            }

            // Zero-distance constraint from left to right dummy, so both may share a layer. Its
            // weight is 1000 per graph node and grows with the graph.
            constraints.addWeightedAfter(provider.get(leftDummy), provider.get(rightDummy), 0, graph.nodeCount() * 1000);
            // These border layers are what compactEdges and an enclosing group's pass read for
            // this group.
            nodeIndices.setInt(leftDummy, minLayer);
        }
        nodeIndices.setInt(rightDummy, maxLayer);
    }

    /**
     * keeps the layers of a group whose layers must not change: descendants on the same layer stay on one layer
     * and the distinct layers keep their order
     */
    private void compactNodeLayer(LayoutGraph graph, ConstraintGraph constraints, GroupHelper helper, ElementLookup elements, Node3 parent, TypedStore leftMap, TypedStore rightMap, ElementList seqNodeList, TypedStore nodeIndices)
    {
        boolean flag = FixedGroupingState.flag;
        // Sets the borders of this group and of every nested group to real descendant nodes first,
        // so compactEdges and enclosing groups can read them.
        this.computeExtremes(graph, parent, helper, elements, leftMap, rightMap, nodeIndices);
        ElementList descendants = helper.getDescendants(parent);
        // Holds one representative node per current layer: the first non-group descendant met on
        // that layer.
        HashMap nodeByLayer = new HashMap();

        for (NodeCursor nodeCursor = descendants.nodes(); nodeCursor.isValid(); nodeCursor.next())
        {
            Node3 node = nodeCursor.node();

            if (flag)
            {
                break;
            }

            if (!helper.isGroup(node))
            {
                Integer layer = new Integer(elements.getData(node).getLayer());
                Node3 previous = (Node3) nodeByLayer.get(layer);

                // Later nodes on an already seen layer are tied to the representative by a
                // same-layer constraint. Example: descendants a and b both on layer 2 stay on one
                // layer.
                if (previous != null)
                {
                    constraints.addSameLayer(provider.get(previous), provider.get(node));

                    if (flag)
                    {
                        nodeByLayer.put(layer, node);
                    }
                }
                else
                {
                    nodeByLayer.put(layer, node);
                }
            }
            if (flag)
            {
                break;
            }
        }
        // Without a non-group descendant there is no layer to keep.
        if (nodeByLayer.size() <= 0)
        {
            return;
        }

        Collection values = nodeByLayer.values();
        Node3[] layerNodes = (Node3[]) values.toArray(new Node3[values.size()]);
        // The representatives are sorted with a LayerComparator over elements before being
        // chained.
        NumberUtil.sort(layerNodes, new LayerComparator(this, elements));

        // A single layer needs no ordering constraint.
        if (layerNodes.length <= 1)
        {
            return;
        }

        // Consecutive sorted representatives must lie at least one layer apart, with weight 1000
        // times the node count capped at Integer.MAX_VALUE - 1. Example: sorted representatives on
        // layers 2, 5 and 9 give the pairs 2 to 5 and 5 to 9. Each pair only requires a gap of one
        // layer or more.
        for (int i = 1; i < layerNodes.length; ++i)
        {
            Node3 node = layerNodes[i];

            constraints.addWeightedAfter(provider.get(layerNodes[i - 1]), provider.get(node), 1, Math.min(1000 * graph.nodeCount(), Integer.MAX_VALUE - 1));

            if (flag)
            {
                return;
            }
        }
    }

    /**
     * stores the nodes with the lowest and the highest layer below the parent as its left and right border
     */
    private void computeExtremes(LayoutGraph graph, Node3 parent, GroupHelper helper, ElementLookup elements, TypedStore leftMap, TypedStore rightMap, TypedStore nodeIndices)
    {
        boolean flag = FixedGroupingState.flag;
        // maxLayer starts at -1, so any layer of zero or more replaces it, and minLayer starts at
        // Integer.MAX_VALUE.
        int minLayer = Integer.MAX_VALUE;
        Node3 minNode = null;
        int maxLayer = -1;
        Node3 maxNode = null;

        for (NodeCursor children = helper.getChildren(parent).nodes(); children.isValid(); children.next())
        {
            Node3 child = children.node();

            if (flag)
            {
                return;
            }

            Node3 left;
            Node3 right;
            int rightLayer;
            int leftLayer;

            // Nested groups are resolved first by recursion, so their borders and border layers
            // are known before they are compared here.
            if (helper.isGroup(child))
            {
                this.computeExtremes(graph, child, helper, elements, leftMap, rightMap, nodeIndices);
                left = (Node3) leftMap.get(child);
                right = (Node3) rightMap.get(child);
                leftLayer = nodeIndices.getInt(left);
                rightLayer = nodeIndices.getInt(right);
            }
            else
            {
                right = child;
                left = child;
                leftLayer = rightLayer = elements.getData(child).getLayer();
            }

            // Strict comparisons keep the first child seen on a tied layer. Example: children on
            // layers 4, 2 and 2 make the first layer-2 child the left border and the layer-4 child
            // the right border.
            if (rightLayer > maxLayer)
            {
                maxNode = right;
                maxLayer = rightLayer;
            }
            if (leftLayer < minLayer)
            {
                minNode = left;
                minLayer = leftLayer;
            }
            if (flag)
            {
                break;
            }
        }

        // For the root only the side effects of the recursion on nested groups are kept.
        if (parent == null)
        {
            return;
        }
        // Borders set here are real nodes, not dummies. One node can be the border of several
        // nested groups at once, and its stored layer is the same for each.
        leftMap.set(parent, minNode);
        rightMap.set(parent, maxNode);
        nodeIndices.setInt(minNode, minLayer);
        nodeIndices.setInt(maxNode, maxLayer);
    }

    /**
     * Returns a node's current layer for comparison with constraint references, or -1 when
     * elements has no data for it. A group takes the layer of its first non-group descendant. A
     * group without such a descendant keeps itself as layerNode and uses its own data.
     */
    private int layerIndex(Node3 node, GroupHelper helper, ElementLookup elements)
    {
        final boolean flag = FixedGroupingState.flag;

        Node3 layerNode = node;
        // a group node takes the layer of its first non-group descendant
        if (helper != null && helper.isGroup(node))
        {
            final NodeCursor descendants = helper.getDescendants(node).nodes();

            for (; descendants.isValid(); descendants.next())
            {
                final Node3 descendant = descendants.node();

                if (!helper.isGroup(descendant))
                {
                    layerNode = descendant;
                    if (!flag)
                    {
                        break;
                    }
                }
                if (flag)
                {
                    break;
                }
            }
        }
        final NodeData data = elements.getData(layerNode);

        if (data != null)
        {
            return data.getLayer();
        }
        else
        {
            return -1;
        }
    }

    /**
     * creates a chain of dummy nodes for the sequence and keeps each node of the sequence between its neighbouring dummy nodes
     */
    private Node3[] createSequenceNodes(LayoutGraph graph, TypedStore leftMap, TypedStore rightMap, ConstraintGraph constraints)
    {
        boolean flag = FixedGroupingState.flag;
        // Returns null when the graph has no sequence; compact then has no chain nodes to remove.
        SequenceInfo sequenceInfo = SequenceInfo.of(graph);

        if (sequenceInfo == null)
        {
            return null;
        }

        GroupHelper helper = new GroupHelper(graph);
        // Taken before the chain nodes are created, so the loop below visits only nodes that
        // existed before.
        Node3[] originalNodes = graph.getNodeArray();
        final int sequenceLength = sequenceInfo.nodes().size();
        // A sequence of n nodes gets n - 1 chain nodes, linked in order by addSequence.
        Node3[] sequenceDummies = new Node3[sequenceLength - 1];

        for (int i = 0; i < sequenceDummies.length; ++i)
        {
            sequenceDummies[i] = graph.createNode();

            if (i > 0)
            {
                constraints.addSequence(sequenceDummies[i - 1], sequenceDummies[i]);
            }
            if (flag)
            {
                break;
            }
        }
        DataProvider sequences = graph.getDataProvider(SequenceInfo.sequenceKey);

        if (sequences != null)
        {
            for (int i = 0; i < originalNodes.length; ++i)
            {
                Node3 v = originalNodes[i];
                NodeSequenceInfo seqInfo = (NodeSequenceInfo) sequences.get(v);

                if (flag)
                {
                    return sequenceDummies;
                }

                if (seqInfo == null)
                {
                    continue;
                }

                NodeInfo nodeInfo = seqInfo.getInfo();

                if (nodeInfo == null)
                {
                    continue;
                }

                // A node with sequence index k is kept after chain node k - 1 and before chain
                // node k, each with distance 1. The first and the last index have only one chain
                // neighbour. Example: nodes n0, n1, n2 with chain nodes d0, d1 are forced into the
                // order n0, d0, n1, d1, n2. A group is bound through its left and right borders.
                if (helper.isGroup(v))
                {
                    if (nodeInfo.getIndex() > 0)
                    {
                        constraints.addBefore(leftMap.get(v), sequenceDummies[nodeInfo.getIndex() - 1], 1);
                    }

                    if (nodeInfo.getIndex() < sequenceLength - 1)
                    {
                        constraints.addAfter(rightMap.get(v), sequenceDummies[nodeInfo.getIndex()], 1);
                    }
                }
                else
                {
                    if (nodeInfo.getIndex() > 0)
                    {
                        constraints.addBefore(v, sequenceDummies[nodeInfo.getIndex() - 1], 1);
                    }

                    if (nodeInfo.getIndex() < sequenceLength - 1)
                    {
                        constraints.addAfter(v, sequenceDummies[nodeInfo.getIndex()], 1);
                    }
                }
                if (flag)
                {
                    break;
                }
            }
        }
        helper.dispose();
        return sequenceDummies;
    }

    /**
     * applies the layer constraints that already exist in the graph
     */
    private void applyConstraints(LayoutGraph graph, TypedStore leftMap, TypedStore rightMap, ConstraintGraph constraints, ElementLookup elements, int numberOfLayers)
    {
        final boolean flag = FixedGroupingState.flag;

        // The value this provider gives for the graph itself is a second provider, which yields a
        // ChainList of constraints per node key.
        final DataProvider originalNodeEntries = graph.getDataProvider(CoordinatesKeys.constraintsKey);

        if (originalNodeEntries == null)
        {
            return;
        }

        final DataProvider dp = (DataProvider) originalNodeEntries.get(graph);

        if (dp == null)
        {
            return;
        }

        final DataProvider nonGroupLayers = graph.getDataProvider(Layouter.nodeIdKey);
        // Maps the key a constraint uses for its reference back to the graph node: the node id
        // where one exists, otherwise the node itself.
        final HashMap parentMap = new HashMap();

        if (nonGroupLayers != null)
        {
            for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.isValid(); nodeCursor.next())
            {
                Node3 node = nodeCursor.node();

                parentMap.put(nonGroupLayers.get(node) != null ? nonGroupLayers.get(node) : node, node);
                if (flag)
                {
                    break;
                }
            }
        }
        else
        {
            for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.isValid(); nodeCursor.next())
            {
                Node3 node = nodeCursor.node();

                parentMap.put(node, node);
                if (flag)
                {
                    break;
                }
            }
        }
        GroupHelper helper = new GroupHelper(graph);

        for (NodeCursor nCursor = graph.nodes(); nCursor.isValid(); nCursor.next())
        {
            final Node3 v = nCursor.node();

            if (flag)
            {
                return;
            }
            // Constraint lists are looked up with the same key scheme as parentMap.
            final Object mappedNode = nonGroupLayers != null && nonGroupLayers.get(v) != null ? nonGroupLayers.get(v) : v;
            final ChainList constraintList = (ChainList) dp.get(mappedNode);

            if (constraintList == null)
            {
                continue;
            }

            // Each constraint is judged against the layering before this run. A group uses the
            // layer of its first non-group descendant.
            final int index = layerIndex(v, helper, elements);

            for (final Cursor2 it = constraintList.cursor(); it.isValid(); it.next())
            {
                final Object constraintObj = it.current();

                if (flag)
                {
                    break;
                }
                if (constraintObj instanceof SequenceConstraint)
                {
                    final SequenceConstraint sc = (SequenceConstraint) constraintObj;
                    final Node3 reference = (Node3) parentMap.get(sc.getReference());
                    final byte type = sc.getType();

                    // Type 0 is added only when both ends already share a layer. Within each type
                    // the cascade picks one form: both groups, then only v a group, then only
                    // reference a group, then two plain nodes. A group stands in through its left
                    // border, and a missing border drops the constraint.
                    if (type == 0)
                    {
                        if (index != layerIndex(reference, helper, elements))
                        {
                            continue;
                        }
                        if (helper.isGroup(v) && helper.isGroup(reference))
                        {
                            Node3 left = (Node3) leftMap.get(v);
                            Node3 referenceLeft = (Node3) leftMap.get(reference);

                            if (left == null || referenceLeft == null)
                            {
                                continue;
                            }

                            constraints.addSameLayer(referenceLeft, left);
                            if (!flag)
                            {
                                continue;
                            }
                        }
                        if (helper.isGroup(v))
                        {
                            Node3 left = (Node3) leftMap.get(v);

                            if (left == null)
                            {
                                continue;
                            }

                            constraints.addSameLayer(reference, left);
                            if (!flag)
                            {
                                continue;
                            }
                        }
                        if (helper.isGroup(reference))
                        {
                            Node3 referenceLeft = (Node3) leftMap.get(reference);

                            if (referenceLeft == null)
                            {
                                continue;
                            }

                            constraints.addSameLayer(referenceLeft, v);
                            if (!flag)
                            {
                                continue;
                            }
                        }

                        constraints.addSameLayer(reference, v);
                        if (!flag)
                        {
                            continue;
                        }
                    }
                    // Type -1 applies only when reference is at or after v now, and the distance
                    // is capped by the present gap. Example: v on layer 2, reference on layer 5
                    // and a requested distance of 4 give min(4, 3) = 3. For groups, v's right
                    // border and the reference's left border are used.
                    if (type == -1)
                    {
                        final int referenceIndex = layerIndex(reference, helper, elements);

                        if (referenceIndex < index)
                        {
                            continue;
                        }
                        final int distance = Math.min(sc.getDistance(), referenceIndex - index);

                        if (helper.isGroup(v) && helper.isGroup(reference))
                        {
                            Node3 right = (Node3) rightMap.get(v);
                            Node3 referenceLeft = (Node3) leftMap.get(reference);

                            if (right == null || referenceLeft == null)
                            {
                                continue;
                            }

                            constraints.addWeightedBefore(referenceLeft, right, distance, sc.getWeight());
                            if (!flag)
                            {
                                continue;
                            }
                        }
                        if (helper.isGroup(v))
                        {
                            Node3 right = (Node3) rightMap.get(v);

                            if (right == null)
                            {
                                continue;
                            }

                            constraints.addWeightedBefore(reference, right, distance, sc.getWeight());
                            if (!flag)
                            {
                                continue;
                            }
                        }
                        if (helper.isGroup(reference))
                        {
                            Node3 referenceLeft = (Node3) leftMap.get(reference);

                            if (referenceLeft == null)
                            {
                                continue;
                            }

                            constraints.addWeightedBefore(referenceLeft, v, distance, sc.getWeight());
                            if (!flag)
                            {
                                continue;
                            }
                        }

                        constraints.addWeightedBefore(reference, v, distance, sc.getWeight());
                        if (!flag)
                        {
                            continue;
                        }
                    }
                    // Type 1 mirrors -1: reference must now be at or before v, and the reference's
                    // right border and v's left border stand in for groups. Example: reference on
                    // layer 1, v on layer 2 and a requested distance of 3 give min(3, 1) = 1.
                    if (type == 1)
                    {
                        final int referenceIndex = layerIndex(reference, helper, elements);

                        if (referenceIndex > index)
                        {
                            continue;
                        }
                        final int distance = Math.min(sc.getDistance(), index - referenceIndex);

                        if (helper.isGroup(v) && helper.isGroup(reference))
                        {
                            Node3 left = (Node3) leftMap.get(v);
                            Node3 referenceRight = (Node3) rightMap.get(reference);

                            if (left == null || referenceRight == null)
                            {
                                continue;
                            }

                            constraints.addWeightedAfter(referenceRight, left, distance, sc.getWeight());
                            if (!flag)
                            {
                                continue;
                            }
                        }
                        if (helper.isGroup(v))
                        {
                            Node3 left = (Node3) leftMap.get(v);

                            if (left == null)
                            {
                                continue;
                            }

                            constraints.addWeightedAfter(reference, left, distance, sc.getWeight());
                            if (!flag)
                            {
                                continue;
                            }
                        }
                        if (helper.isGroup(reference))
                        {
                            Node3 referenceRight = (Node3) rightMap.get(reference);

                            if (referenceRight == null)
                            {
                                continue;
                            }

                            constraints.addWeightedAfter(referenceRight, v, distance, sc.getWeight());
                            if (!flag)
                            {
                                continue;
                            }
                        }

                        constraints.addWeightedAfter(reference, v, distance, sc.getWeight());
                        if (!flag)
                        {
                            continue;
                        }
                    }
                    // Type 2 places a top-level node first only if it already is on layer 0. A
                    // group is placed through its left border.
                    if (type == 2)
                    {
                        if (index != 0 || helper.getParent(v) != null)
                        {
                            continue;
                        }
                        if (helper.isGroup(v))
                        {
                            constraints.placeFirst((Node3) leftMap.get(v));
                            if (!flag)
                            {
                                continue;
                            }
                        }

                        constraints.placeFirst(v);
                        if (!flag)
                        {
                            continue;
                        }
                    }
                    // Type -2 acts only on a top-level node already on the last old layer,
                    // numberOfLayers - 1. A group is placed through its left border here too.
                    if (type == -2 && index == numberOfLayers - 1 && helper.getParent(v) == null)
                    {
                        if (helper.isGroup(v))
                        {
                            constraints.placeLast((Node3) leftMap.get(v));

                            if (flag)
                            {
                                constraints.placeLast(v);
                            }
                        }
                        else
                        {
                            constraints.placeLast(v);
                        }
                    }
                }
            }
        }
        helper.dispose();
    }

    /**
     * adds layer constraints for all edges between non-group nodes
     */
    protected void constrainEdges(LayoutGraph graph, ConstraintGraph constraints, ElementLookup elements)
    {
        boolean flag = FixedGroupingState.flag;
        GroupHelper helper = new GroupHelper(graph);
        EdgeCursor eIt = graph.edges();

        while (eIt.isValid())
        {
            Edge e = eIt.edge();
            Node3 s = e.source();
            Node3 t = e.target();
            NodeData sData = elements.getData(s);
            NodeData tData = elements.getData(t);

            if (flag)
            {
                return;
            }

            // Edges touching a group node, or a node without element data, add nothing.
            if (sData != null && tData != null && !helper.isGroup(s) && !helper.isGroup(t))
            {
                int sLayer = sData.getLayer();
                int tLayer = tData.getLayer();

                Node3 sourceParent = helper.getParent(s);
                Node3 targetParent = helper.getParent(t);
                Object sourceKey = this.provider.get(s);
                Object targetKey = this.provider.get(t);

                // Within one parent that does not keep its layers, the edge keeps its present
                // direction. A source before its target gets distance 1 with weight 100 times the
                // node count, a reversed pair gets an unweighted distance 1 the other way, and
                // equal layers stay equal. Example: source on layer 1 and target on layer 3
                // require the target at least one layer after the source.
                if (sourceParent == targetParent && !isGroupedWith(sourceParent, graph, helper))
                {
                    if (sLayer < tLayer)
                    {
                        constraints.addWeightedAfter(sourceKey, targetKey, 1, 100 * graph.nodeCount());
                    }
                    else if (tLayer < sLayer)
                    {
                        constraints.addAfter(targetKey, sourceKey, 1);
                    }
                    else
                    {
                        constraints.addSameLayer(sourceKey, targetKey);
                    }
                }
                else if (sourceParent != targetParent && (!isGroupedWith(sourceParent, graph, helper) || !isGroupedWith(targetParent, graph, helper)))
                {
                    // Between different parents the same direction rule applies without weights.
                    // Edges whose two parents both keep their layers get no constraint here, and
                    // neither do edges inside one keep-layers parent, which compactNodeLayer
                    // already fixes.
                    if (sLayer < tLayer)
                    {
                        constraints.addAfter(sourceKey, targetKey, 1);
                    }
                    else if (tLayer < sLayer)
                    {
                        constraints.addAfter(targetKey, sourceKey, 1);
                        if (flag)
                        {
                            constraints.addSameLayer(sourceKey, targetKey);
                        }
                    }
                    else
                    {
                        constraints.addSameLayer(sourceKey, targetKey);
                    }
                }
            }
            eIt.next();
            if (flag)
            {
                break;
            }
        }
        helper.dispose();
    }

    /**
     * tells whether the node or one of its ancestors keeps its layers; a null node stands for the graph itself
     */
    private boolean isGroupedWith(Node3 node, Graph graph, GroupHelper helper)
    {
        // Walks up the parents until a marked ancestor or the root is reached. Example: an
        // unmarked group inside a marked group returns true, and with a marked graph every node
        // returns true.
        if (keepLayersKey == null)
        {
            return false;
        }
        if (node == null)
        {
            return keepLayersKey.getBool(graph);
        }
        return keepLayersKey.getBool(node) || isGroupedWith(helper.getParent(node), graph, helper);
    }

}
