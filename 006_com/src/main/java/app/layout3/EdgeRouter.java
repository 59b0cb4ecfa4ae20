/*
 * Static helpers that read and change the selection state of graph elements and gather the
 * elements enclosed by selected group nodes. isSelected and setSelected dispatch on the element's
 * runtime type (node, edge, bend, tool context, port). The create methods wrap a Graph in
 * DataProvider, TypedStore and EdgeMap views that read and write the graph directly.
 * collectSelectionClosure visits each selected node, recurses into the children of group nodes and
 * climbs parent groups, sharing one visited array indexed by node index.
 */
package app.layout3;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.tree.GraphEditorHelper;
import graph.transform.ObjectFilter;

public abstract class EdgeRouter {

    /**
     * The private constructor and the abstract modifier keep the class from being instantiated, so
     * it is used only through its static methods.
     */
    private EdgeRouter() {
    }

    /**
     * True when the element is one of these types and its own flag is set; edges report
     * graph.hasSelectedLabel, and elements of any other type give false.
     */
    public static boolean isSelected( Graph graph, Object obj) {
        return
                (obj instanceof Node3 && graph.isNodeSelected( (Node3)obj))
                || (obj instanceof Edge && graph.hasSelectedLabel( (Edge)obj))
                || (obj instanceof Bend && ((Bend)obj).isSelected())
                || (obj instanceof ToolContext && ((ToolContext)obj).isSelected())
                || (obj instanceof NodePort && ((NodePort)obj).isSelected());
    }

    /**
     * Sets the flag on the first matching type and returns; when DiagramNode.debugFlag is set it
     * keeps testing the later types. Elements of other types are ignored.
     */
    public static void setSelected( Graph graph, Object obj, boolean selected) {
        boolean debug = DiagramNode.debugFlag;
        if (obj instanceof Node3) {
            graph.setNodeSelected( (Node3)obj, selected);
            if (!debug)
                return;
        }
        if (obj instanceof Edge) {
            graph.setEdgeSelected( (Edge)obj, selected);
            if (!debug)
                return;
        }
        if (obj instanceof Bend) {
            ((Bend)obj).setSelected( selected);
            if (!debug)
                return;
        }
        if (obj instanceof ToolContext) {
            ((ToolContext)obj).setSelected( selected);
            if (!debug)
                return;
        }
        if ( obj instanceof NodePort)
            ((NodePort)obj).setSelected( selected);
    }

    /**
     * Passes each node of the graph to selectNodeAndEdges, so afterwards every node is marked
     * selected; an empty graph is left unchanged.
     */
    public static void refreshSelection( Graph graph) {
        boolean debug = DiagramNode.debugFlag;
        NodeCursor nodeCursor = graph.nodes();
        while (nodeCursor.hasCurrent()) {
            selectNodeAndEdges( graph, nodeCursor.node());
            nodeCursor.advance();
            if (debug == true)
                break;
        }
    }

    /**
     * Marks the node selected and, for each self-loop at it, selects every bend of that edge's
     * realizer; the flags of other edges and their bends are left as they were.
     */
    public static void selectNodeAndEdges( Graph graph, Node3 nodeCursor) {
        boolean debug = DiagramNode.debugFlag;
        graph.setNodeSelected( nodeCursor, true);
        EdgeCursor edgeCursor = nodeCursor.edges();
        while (edgeCursor.hasCurrent()) {
            Edge realizer = edgeCursor.edge();
            if (realizer.isSelfLoop()) {
                BendIterator edgeRealizer = graph.getEdgeRealizer(realizer).bends();
                while (edgeRealizer.hasCurrent()) {
                    edgeRealizer.bend().setSelected(true);
                    edgeRealizer.advance();
                    if (debug == true)
                        break;
                }
            }
            edgeCursor.advance();
            if (debug == true)
                break;
        }
    }

    /**
     * Mirror of selectNodeAndEdges: clears the node's flag and the bend flags of its self-loops,
     * leaving other edges untouched.
     */
    public static void deselectNodeAndEdges( Graph graph, Node3 nodeCursor) {
        boolean debug = DiagramNode.debugFlag;
        graph.setNodeSelected( nodeCursor, false);
        EdgeCursor edgeCursor = nodeCursor.edges();
        while (edgeCursor.hasCurrent()) {
            Edge realizer = edgeCursor.edge();
            if (realizer.isSelfLoop()) {
                BendIterator edgeRealizer = graph.getEdgeRealizer(realizer).bends();
                while (edgeRealizer.hasCurrent()) {
                    edgeRealizer.bend().setSelected(false);
                    edgeRealizer.advance();
                    if (debug == true)
                        break;
                }
            }
            edgeCursor.advance();
            if (debug == true)
                break;
        }
    }

    /**
     * The returned provider reads node and edge flags from the graph at query time, so later
     * selection changes show through it.
     */
    public static DataProvider createSelectionModel( Graph realizer) {
        return new CompositeSelectionModel( createNodeSelectionModel( realizer),
                createEdgeSelectionModel( realizer));
    }

    public static TypedStore createNodeSelectionModel( Graph realizer) {
        return new NodeSelectionModel( realizer);
    }

    public static EdgeMap createEdgeSelectionModel( Graph realizer) {
        return new EdgeSelectionModel( realizer);
    }

    /**
     * With the default filters a node counts as selected when the graph says so, and a bend when
     * its own flag is set. Unselected nodes inside groups go to list1, unselected bends inside
     * groups go to bendList, and unselected ancestor groups go to list2.
     */
    public static void collectSelectionClosure( Graph graph,
                                                ElementList list1,
                                                ElementList list2,
                                                BendList bendList) {
        collectSelectionClosure( graph, new SelectedNodeFilter(graph),
                new SelectedLabelFilter(), list1, list2, bendList);
    }

    /**
     * Does nothing when the graph has no GraphEditorHelper. visited has one slot per node index,
     * so indices must stay below nodeCount; it is shared with collectSelectionRecursive, so a node
     * already added or a parent group already climbed is skipped on later passes.
     */
    static void collectSelectionClosure
            ( Graph graph, ObjectFilter nodeFilter,
              ObjectFilter bendFilter,
              ElementList list1, ElementList list2, BendList lendList) {
        boolean debug = DiagramNode.debugFlag;
        GraphEditorHelper graphEditorHelper = GraphEditorHelper.getInstance( graph);
        if (graphEditorHelper != null) {
            boolean[] visited = new boolean[graph.nodeCount()];
            NodeCursor nodeCursor = graph.nodes();
            while (nodeCursor.hasCurrent()) {
                Node3 node = nodeCursor.node();
                // walks up the group hierarchy of each accepted node
                ancestors:
                while (nodeFilter.accept(node)) {
                    // A selected group not yet marked visited has all of its descendants
                    // collected.
                    if (graphEditorHelper.isGroupNode(node)) {
                        if (!visited[node.index()])
                            collectSelectionRecursive
                                    (graphEditorHelper, graph, nodeFilter,
                                            bendFilter, node, node, list1, lendList, visited);
                    }
                    // Climbs from the parent upward while each ancestor is a group. The climb
                    // stops at an ancestor in another graph or one already visited, so a chain of
                    // ancestors shared by many selected nodes is walked only once.
                    Node3 firstNode = graphEditorHelper.getParentNode(node);
                    while (graphEditorHelper.isGroupNode(firstNode)) {
                        node = firstNode;
                        if (debug == true)
                            continue ancestors;
                        if (node.getGraph() != graph || visited[firstNode.index()])
                            break;
                        // A selected ancestor group has its own descendants collected, while an
                        // unselected one is recorded in list2 as a group that encloses the
                        // selection.
                        if (nodeFilter.accept(firstNode)) {
                            collectSelectionRecursive
                                    (graphEditorHelper, graph, nodeFilter, bendFilter, firstNode, firstNode,
                                            list1, lendList, visited);
                            if (debug == true)
                                list2.add(firstNode);
                        } else
                            list2.add(firstNode);
                        visited[firstNode.index()] = true;
                        firstNode = graphEditorHelper.getParentNode(firstNode);
                        if (debug == true)
                            break;
                    }
                    // With DiagramNode.debugFlag off, the outer while runs at most once per node
                    // and serves only as the labelled block; this break leaves it after the climb.
                    break;
                }
                nodeCursor.advance();
                if (debug == true)
                    break;
            }
        }
    }

    /**
     * Depth-first walk over the children of node3. node stays the top group throughout, so bends
     * are taken only from out-edges whose target layout.containsNode places inside that top group.
     * Group children are recursed into before their own out-edges are scanned.
     */
    private static void collectSelectionRecursive
            ( GraphEditorHelper layout, Graph graph,
              ObjectFilter objectFilter, ObjectFilter objectFilter1,
              Node3 node, Node3 node3, ElementList list, BendList bendList,
              boolean[] container) {
        boolean debug = DiagramNode.debugFlag;
        NodeCursor nodeCursor = layout.getChildren( node3);
        while (nodeCursor.hasCurrent()) {
            Node3 node4 = nodeCursor.node();
            // A null list skips node collection, and a child already marked in container is not
            // added twice.
            if (list != null && !container[node4.index()]) {
                if (!objectFilter.accept( node4)) {
                    list.add( node4);
                    container[node4.index()] = true;
                }
            }
            if (layout.isGroupNode( node4))
                collectSelectionRecursive( layout, graph, objectFilter,
                        objectFilter1, node, node4, list, bendList, container);
            // A null bendList skips the edge scan. Only edges with at least one bend contribute,
            // and each bend that objectFilter1 rejects is added.
            if (bendList != null) {
                Edge edge = node4.firstOutEdge();
                while (edge != null) {
                    EdgeRealizer edgeRealizer = graph.getEdgeRealizer( edge);
                    if (edgeRealizer.bendCount() > 0
                            && layout.containsNode( node, edge.target())) {
                        BendIterator bendIterator = edgeRealizer.bends();
                        while (bendIterator.hasCurrent()) {
                            if (!objectFilter1.accept( bendIterator.bend()))
                                bendList.add( bendIterator.bend());
                            bendIterator.advance();
                            if (debug == true)
                                break;
                        }
                    }
                    edge = edge.nextOutEdge();
                    if (debug == true)
                        break;
                }
            }
            nodeCursor.advance();
            if (debug == true)
                break;
        }
    }

    /**
     * Returns false at the first selected node and true when none is selected, including for an
     * empty graph.
     */
    public static boolean noNodesSelected( Graph graph) {
        boolean debug = DiagramNode.debugFlag;
        NodeCursor nodeCursor = graph.nodes();
        while (nodeCursor.hasCurrent()) {
            Node3 node = nodeCursor.node();
            boolean nodeSelected = graph.isNodeSelected( node);
            if (debug == true)
                return nodeSelected;
            if (nodeSelected)
                return false;
            nodeCursor.advance();
            if (debug == true)
                return true;
        }
        return true;
    }

    /**
     * Same scan over edges, using hasSelectedLabel as the per-edge flag; a graph with no edges
     * yields true.
     */
    public static boolean noEdgesSelected( Graph graph) {
        boolean debug = DiagramNode.debugFlag;
        EdgeCursor edgeCursor = graph.edges();
        while (edgeCursor.hasCurrent()) {
            Edge edge = edgeCursor.edge();
            boolean labelSelected = graph.hasSelectedLabel( edge);
            if (debug == true)
                return labelSelected;
            if (labelSelected)
                return false;
            edgeCursor.advance();
            if (debug == true)
                return true;
        }
        return true;
    }
}
