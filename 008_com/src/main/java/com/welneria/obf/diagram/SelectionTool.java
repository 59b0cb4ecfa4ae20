/*
 * Static helpers that read and change the selection state of a GraphView's nodes, edges, bends,
 * text components and node ports. isMarked and setMarked dispatch on the runtime type of the item,
 * while the node-subtree methods set a node's flag together with the bends of its edges whose
 * isSourceSide holds. The accessor factories expose the same selection flags as NodeMap, EdgeMap
 * and DataProvider views, so other code can read or write them through map calls. walkComponents
 * uses a ComponentWalker to descend group nodes and gather nodes and bends that fail given
 * predicates. NestingListener holds back a change callback until nested event blocks close.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.Element2;
import com.welneria.obf.graph.base.GraphEvent;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.diagram.layout.ComponentWalker;
import com.welneria.obf.graph.util.EdgeMapAdapter;
import com.welneria.obf.graph.util.NodeMapAdapter;
import com.welneria.obf.graph.util.Predicate;

public abstract class SelectionTool
{
    /**
     * The private constructor blocks instantiation, so the class is used through its static
     * members.
     */
    private SelectionTool()
    {
    }

    /**
     * Returns false for null or for any type not listed, since every instanceof test then fails;
     * nodes and edges are asked through the view, the other three kinds through their own flag.
     */
    public static boolean isMarked(GraphView graph, Object item)
    {
        return item instanceof Node2 && graph.isNodeSelected((Node2)item)
            || item instanceof Edge && graph.isEdgeSelected((Edge)item)
            || item instanceof Bend && ((Bend)item).isSelected()
            || item instanceof TextComponent && ((TextComponent)item).isSelected()
            || item instanceof NodePort && ((NodePort)item).isSelected();
    }

    /**
     * Items of any other type, and null, are left unchanged without an error.
     */
    public static void setMarked(GraphView graph, Object item, boolean selected)
    {
        if (item instanceof Node2)
        {
            graph.setNodeSelected((Node2)item, selected);
        }
        else if (item instanceof Edge)
        {
            graph.setEdgeSelected((Edge)item, selected);
        }
        else if (item instanceof Bend)
        {
            ((Bend)item).setSelected(selected);
        }
        else if (item instanceof TextComponent)
        {
            ((TextComponent)item).setSelected(selected);
        }
        else if (item instanceof NodePort)
        {
            ((NodePort)item).setSelected(selected);
        }
    }

    /**
     * Applies markNodeSubtree to each node, so besides selecting every node it also selects the
     * bends of each edge for which isSourceSide holds.
     */
    public static void markAllNodes(GraphView graph)
    {
        for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext();
                nc.next())
        {
            markNodeSubtree(graph, nc.current());
        }
    }

    /**
     * Selects the node, then walks its edges and selects every bend of each edge whose
     * isSourceSide is true; bends on its other edges keep their state.
     */
    public static void markNodeSubtree(GraphView graph, Node2 node)
    {
        graph.setNodeSelected(node, true);

        for (EdgeCursor ec = node.getEdgeCursor(); ec.hasNext(); ec.next())
        {
            Edge e = ec.current();

            if (e.isSourceSide())
            {
                BendIterator bi = graph.getEdgeRealizer(e).bendIterator();

                while (bi.hasNext())
                {
                    bi.current().setSelected(true);

                    bi.next();
                }
            }
        }
    }

    /**
     * Mirror of markNodeSubtree: clears the node and the bends of the same edges, leaving all
     * other bends as they were.
     */
    public static void unmarkNodeSubtree(GraphView graph, Node2 node)
    {
        graph.setNodeSelected(node, false);

        for (EdgeCursor ec = node.getEdgeCursor(); ec.hasNext(); ec.next())
        {
            Edge e = ec.current();

            if (e.isSourceSide())
            {
                BendIterator bi = graph.getEdgeRealizer(e).bendIterator();

                while (bi.hasNext())
                {
                    bi.current().setSelected(false);

                    bi.next();
                }
            }
        }
    }

    /**
     * The returned DataProvider sends Node2 keys to the node adapter and Edge keys to the edge
     * adapter.
     */
    public static DataProvider createAccessor(GraphView graph)
    {
        return new CombinedAccessor(createNodeAccessor(graph),
                createEdgeAccessor(graph));
    }

    /**
     * The map reads and writes the view's selection directly, so calling setBool on it changes the
     * view's selection.
     */
    public static NodeMap createNodeAccessor(GraphView graph)
    {
        return new NodeMarkAdapter(graph);
    }

    public static EdgeMap createEdgeAccessor(final GraphView graph)
    {
        return new EdgeMarkAdapter(graph);
    }

    /**
     * Runs walkComponents with selection as both tests: nl receives unselected children found
     * under selected group nodes, nl2 unselected group nodes met on a nextNode chain, and pl the
     * unselected bends of edges whose opposite end the walker places in the same group as the
     * walk's root.
     */
    public static void collectComponent(final GraphView graph, NodeList nl,
            NodeList nl2, PointList pl)
    {
        walkComponents(graph, new Predicate()
        {
            public boolean accept(Object object)
            {
                Node2 n = (Node2)object;

                return graph.isNodeSelected(n);
            }
        }, new Predicate()
        {
            public boolean accept(Object object)
            {
                return ((Bend)object).isSelected();
            }
        }, nl, nl2, pl);
    }

    /**
     * inductionList and bendColl may be null, and then those collections are skipped; nodeColl is
     * expected to be non-null whenever a chain node fails nodePredicate.
     */
    static void walkComponents(GraphView graph, Predicate nodePredicate,
            Predicate bendPredicate, NodeList inductionList, NodeList nodeColl,
            PointList bendColl)
    {
        ComponentWalker ga = ComponentWalker.create(graph);

        // Without a walker there is no group structure to descend, so nothing is collected.
        if (ga == null)
        {
            return;
        }

        // Flags are indexed by Node2.getIndex, so this graph's node indices are expected in 0 to
        // getNodeCount()-1; one array is shared through all the recursion, so a node is added to
        // inductionList or nodeColl at most once.
        boolean[] nodeVisitFlags = new boolean[graph.getNodeCount()];

        for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.next())
        {
            Node2 node = nc.current();

            // Only accepted nodes start a walk; rejected ones can still be collected when reached
            // as children or on a chain.
            if (!nodePredicate.accept(node))
            {
                continue;
            }

            if (ga.isGroupNode(node) && !nodeVisitFlags[node.getIndex()])
            {
                visitSubtree(ga, graph, nodePredicate, bendPredicate, node,
                        node, inductionList, bendColl, nodeVisitFlags);
            }

            // follow the chain of group nodes reached from this node within the same graph
            for (Node2 n = ga.nextNode(node); ga.isGroupNode(n); n = ga.nextNode(n))
            {
                // The chain ends at the first node from another graph or one already flagged;
                // since each chain node is flagged below, a cycle in nextNode cannot loop forever.
                if (n.getGraph() != graph || nodeVisitFlags[n.getIndex()])
                {
                    break;
                }

                if (nodePredicate.accept(n))
                {
                    visitSubtree(ga, graph, nodePredicate, bendPredicate, n, n,
                            inductionList, bendColl, nodeVisitFlags);
                }
                else
                {
                    // A rejected group node on the chain is recorded but not descended.
                    nodeColl.add(n);
                }

                nodeVisitFlags[n.getIndex()] = true;
            }
        }
    }

    /**
     * Descends depth first through childCursor; root stays the node the walk started from, so the
     * same-group test for bends compares against that node rather than against the current parent.
     */
    private static void visitSubtree(ComponentWalker ga, GraphView graph,
            Predicate nodePredicate, Predicate bendPredicate, Node2 root,
            Node2 node, NodeList inductionList, PointList bendColl,
            boolean[] nodeVisitFlags)
    {
        for (NodeCursor nc = ga.childCursor(node); nc.hasNext(); nc.next())
        {
            Node2 n2 = nc.current();

            // A child goes on inductionList once and only when the predicate rejects it; accepted
            // children are neither listed nor flagged here.
            if (inductionList != null && !nodeVisitFlags[n2.getIndex()]
                && !nodePredicate.accept(n2))
            {
                inductionList.add(n2);

                nodeVisitFlags[n2.getIndex()] = true;
            }

            // Nested groups are descended before this child's own edges are read, so deeper
            // results are added first.
            if (ga.isGroupNode(n2))
            {
                visitSubtree(ga, graph, nodePredicate, bendPredicate, root, n2,
                        inductionList, bendColl, nodeVisitFlags);
            }

            if (bendColl != null)
            {
                for (Edge e = n2.firstEdge(); e != null; e = e.nextEdge())
                {
                    Overlay er = graph.getEdgeRealizer(e);

                    // Edges without bends are skipped before the walker is asked about the
                    // opposite end.
                    if (er.bendCount() > 0 && ga.isInSameGroup(root, e.opposite()))
                    {
                        for (BendIterator bi = er.bendIterator();
                                bi.hasNext(); bi.next())
                        {
                            // The test is inverted: bends the predicate accepts are skipped, so
                            // bendColl receives the rejected ones, for example the unselected
                            // bends when selection is the predicate.
                            if (bendPredicate.accept(bi.current()))
                            {
                                continue;
                            }
                            
                            bendColl.add(bi.current());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for a graph with no nodes and stops at the first selected node.
     */
    public static boolean allNodesUnmarked(GraphView graph)
    {
        for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.next())
        {
            if (graph.isNodeSelected(nc.current()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true for a graph with no edges and stops at the first selected edge.
     */
    public static boolean allEdgesUnmarked(GraphView graph)
    {
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.hasNext(); ec.next())
        {
            if (graph.isEdgeSelected(ec.current()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Exposes node selection as boolean map entries; a key that is not a Node2 fails the cast with
     * a ClassCastException.
     */
    private final static class NodeMarkAdapter extends NodeMapAdapter
    {
        private GraphView graph;

        NodeMarkAdapter(GraphView graph)
        {
            this.graph = graph;
        }

        public void setBool(Object key, boolean value)
        {
            graph.setNodeSelected((Node2)key, value);
        }

        public boolean getBool(Object key)
        {
            return graph.isNodeSelected((Node2)key);
        }
    }

    /**
     * Edge counterpart of NodeMarkAdapter; keys must be Edge instances.
     */
    private final static class EdgeMarkAdapter extends EdgeMapAdapter
    {
        private GraphView graph;

        EdgeMarkAdapter(GraphView graph)
        {
            this.graph = graph;
        }

        public void setBool(Object key, boolean value)
        {
            graph.setEdgeSelected((Edge)key, value);
        }

        public boolean getBool(Object key)
        {
            return graph.isEdgeSelected((Edge)key);
        }
    }

    /**
     * Forwards each typed getter to the node or edge map by key type; any other key, null
     * included, yields null, false, 0.0 or 0.
     */
    private final static class CombinedAccessor implements DataProvider
    {
        private NodeMap nodeAccessor;
        private EdgeMap edgeAccessor;

        CombinedAccessor(NodeMap nodeAccess, EdgeMap edgeAccess)
        {
            nodeAccessor = nodeAccess;
            edgeAccessor = edgeAccess;
        }

        public Object get(Object key)
        {
            if (key instanceof Node2)
            {
                return nodeAccessor.get(key);
            }
            else if (key instanceof Edge)
            {
                return edgeAccessor.get(key);
            }

            return null;
        }

        public boolean getBool(Object key)
        {
            if (key instanceof Node2)
            {
                return nodeAccessor.getBool(key);
            }
            else if (key instanceof Edge)
            {
                return edgeAccessor.getBool(key);
            }

            return false;
        }

        public double getDouble(Object key)
        {
            if (key instanceof Node2)
            {
                return nodeAccessor.getDouble(key);
            }
            else if (key instanceof Edge)
            {
                return edgeAccessor.getDouble(key);
            }

            return 0d;
        }

        public int getInt(Object key)
        {
            if (key instanceof Node2)
            {
                return nodeAccessor.getInt(key);
            }
            else if (key instanceof Edge)
            {
                return edgeAccessor.getInt(key);
            }

            return 0;
        }
    }

    public static class NestingListener implements GraphListener, Element2
    {
        /**
         * Number of open nested blocks, raised by type 12 and lowered by type 13.
         */
        int depth;

        /**
         * Set when a change arrives, so that a change seen while depth is above zero can still
         * trigger one callback when the outermost block closes.
         */
        boolean pending;

        public NestingListener()
        {
            depth = 0;
            pending = false;
        }

        /**
         * Hook for subclasses; it runs at once for a change outside any block, or once when the
         * outermost block closes after changes.
         */
        protected void onGraphChanged(GraphView graph)
        {
        }

        /**
         * Label changes follow the same rule as the graph events below: an immediate callback at
         * depth zero, otherwise deferred.
         */
        public void graphChanged(LabelChangeEvent e)
        {
            pending = true;

            if (depth == 0)
            {
                onGraphChanged(e.getGraph());

                pending = false;
            }
        }

        /**
         * Example: events 12, 0, 1, 13 raise depth to 1, set pending twice without a call, then
         * bring depth back to 0 with pending set, so onGraphChanged runs once. Types not listed in
         * a case are ignored.
         */
        public void onGraphEvent(GraphEvent gEvent)
        {
            // type 12 opens and type 13 closes a nested block of events
            switch (gEvent.getType())
            {
                case 12:
                    ++depth;
                    break;

                case 13:
                    --depth;

                    // A closing event with nothing pending, or one that leaves depth above zero,
                    // fires nothing.
                    if (pending && depth == 0)
                    {
                        onGraphChanged((GraphView)gEvent.getSource());

                        pending = false;
                    }
                    break;

                case 0:
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                    pending = true;

                    if (depth == 0)
                    {
                        onGraphChanged((GraphView)gEvent.getSource());

                        pending = false;
                    }
                    break;
            }
        }
    }
}
