/*
 * Routes the edges of a graph with group nodes by running the core router several times while
 * group nodes are hidden. doLayout hides every group node, optionally adding a border node with a
 * self-loop that outlines the group, routes the edge selection once, then routes the edges
 * incident to groups in batches. After each batch, routed ends at a group node are moved onto
 * small temporary nodes at the route's end points so later passes keep them. A final step restores
 * the original endpoints, removes the temporary and border nodes, and puts back the scope and edge
 * selection of the FixedGroupingState found in the core chain.
 */
package app.bus.router;

import app.geom.Point2;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutStage;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

import java.util.HashSet;

public class GroupNodeRouterStage extends AbstractLayouter {
    boolean routeEnabled = false;
    /**
     * Key under which the border-node marks are published; it is registered only when border nodes
     * are made.
     */
    static final Object GROUP_BORDER_NODE_KEY = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";
    /**
     * Turns border nodes on; they are still skipped when the stage's border distance is zero or
     * less.
     */
    boolean allowCollapse = true;

    public GroupNodeRouterStage() {}

    public GroupNodeRouterStage(final Layouter layouter) {
        super(layouter);
    }

    public boolean canLayout(final LayoutGraph graph) {
        // With no core there is nothing to probe, so the answer is yes.
        if(getCoreLayouter() == null) {
            return true;
        }

        // runs the layout once with a probing core that records whether the real core could handle it
        final DelegatingStage stage = new DelegatingStage(this);
        // This performs a full layout on the graph; the probe's canLayout must come after it so
        // the stage's original core is reinstated.
        doLayout(graph);
        return stage.canLayout(graph);
    }

    public void doLayout(final LayoutGraph graph) {
        final FixedGroupingState ls = getLayoutStage();
        final DataProvider groupNodes = graph.getDataProvider(GroupingKeys.GROUP_NODE_KEY);


        boolean flag = GroupHelper.isFlat(graph);
        // Flat graphs, or chains without a FixedGroupingState, get the core layout unchanged.
        if(flag || (ls == null)) {
            getCoreLayouter().doLayout(graph);

            return;
        }
        boolean flag1 = allowCollapse;
        if(ls.getBorderDistance() <= 0.0D)
            flag1 = false;

        // edgemap and edgemap1 remember, per edge, the group node that a temporary node replaced
        // at the source or target end; typedstore marks border nodes.
        EdgeMap edgemap = graph.createEdgeMap();
        EdgeMap edgemap1 = graph.createEdgeMap();
        EdgeList edgelist = new EdgeList();
        ElementList elementlist = new ElementList();
        TypedStore typedstore = graph.createNodeMap();
        if(flag1)
            graph.addDataProvider(GROUP_BORDER_NODE_KEY, typedstore);
        final GroupHelper helper = new GroupHelper(graph);
        final HashSet hashset = new HashSet();
        for(NodeCursor nodecursor = graph.nodes(); nodecursor.ok();) {
            final Node3 node = nodecursor.node();
            if(groupNodes.getBoolean(node)) {
                for(EdgeCursor edgecursor = node.edges(); edgecursor.ok(); edgecursor.next()) {
                    final Edge edge = edgecursor.edge();
                    // An edge between two group nodes is met from both ends; the set keeps it
                    // listed once.
                    if(hashset.add(edge))
                        edgelist.add(edge);
                }

                elementlist.add(node);
                if(flag1) {
                    // Border node: a square of border-node size at the group's top-left corner
                    // with a self-loop through the other three corners; a group at (10,20) sized
                    // 100 by 50 gives points (110,20), (110,70), (10,70).
                    final Node3 node1 = graph.createNode();
                    final NodeBounds b = graph.getLayout(node);
                    graph.setSize(node1, ls.getBorderNodeSize(), ls.getBorderNodeSize());
                    graph.setLocation(node1, b.getX(), b.getY());
                    final ChainList chainlist = new ChainList();
                    chainlist.add(new Point2(b.getX() + b.getWidth(), b.getY()));
                    chainlist.add(new Point2(b.getX() + b.getWidth(), b.getY() + b.getHeight()));
                    chainlist.add(new Point2(b.getX(), b.getY() + b.getHeight()));
                    graph.setPoints(graph.createEdge(node1, node1), chainlist);
                    typedstore.setBoolean(node1, true);
                }
                graph.hideNode(node);
            }
            nodecursor.next();
        }
        // The first pass uses RouteEdgeFilter under the selected-edges key and forces scope 2,
        // while byte0 keeps the original scope for the filters and the final restore.
        final Object key = ls.getSelectedEdgesKey();
        DataProvider dataprovider = graph.getDataProvider(key);
        final DataProvider dataprovider1 = graph.getDataProvider(ls.getSelectedNodesKey());
        final byte byte0 = ls.getScope();
        final RouteEdgeFilter routeedgefilter = new RouteEdgeFilter(this, byte0, dataprovider, dataprovider1, typedstore);
        ls.setScope((byte)2);
        graph.addDataProvider(key, routeedgefilter);
        getCoreLayouter().doLayout(graph);
        // From here on only edges that touch a group node and pass the original scope are
        // selected.
        graph.addDataProvider(key, new GroupEdgeFilter(this, byte0, dataprovider, dataprovider1, typedstore, groupNodes));
        EdgeList edgelist1 = new EdgeList(edgelist.edges());
        final HashSet hashset1 = new HashSet();
        // Each round takes a batch of pending group edges; the first pending edge is always taken,
        // so every round removes at least one and the loop ends once none remain.
        for(final EdgeList edgelist2 = new EdgeList();;) {
            edgelist2.clear();
            hashset1.clear();
            boolean flag2;
            for(ListCell listcell = edgelist1.firstCell(); listcell != null; listcell = listcell.succ()) {
                final Edge edge1 = (Edge)listcell.getInfo();
                flag2 = hashset1.contains(edge1.source());
                if(flag2 || hashset1.contains(edge1.target()))
                    continue;
                // For a hidden endpoint, all its ancestors and its children are blocked for the
                // rest of the round, so edges at a nested group wait for a later batch.
                if(!graph.containsNode(edge1.source())) {
                    Node3 node2;
                    for(node2 = helper.getParent(edge1.source()); node2 != null; node2 = helper.getParent(node2))
                        hashset1.add(node2);

                    hashset1.addAll(helper.getChildren(edge1.source()));
                }
                if(!graph.containsNode(edge1.target())) {
                    Node3 node3;
                    for(node3 = helper.getParent(edge1.target()); node3 != null; node3 = helper.getParent(node3))
                        hashset1.add(node3);

                    hashset1.addAll(helper.getChildren(edge1.target()));
                }
                edgelist2.add(edge1);
                edgelist1.removeCell(listcell);
            }

            flag2 = edgelist2.isEmpty();
            // No batch left: unhide the groups, give every group edge its original endpoints back,
            // drop temporary and border nodes, and restore scope, edge selection and maps.
            if(flag2) {
                NodeCursor nodecursor1 = elementlist.nodes();
                do {
                    if(!nodecursor1.ok())
                        break;
                    final boolean flag3 = graph.containsNode(nodecursor1.node());
                    if(!flag3)
                        graph.unhideNode(nodecursor1.node());
                    nodecursor1.next();
                } while(true);
                for(EdgeCursor edgecursor1 = edgelist.edges(); edgecursor1.ok(); edgecursor1.next()) {
                    final Edge edge3 = edgecursor1.edge();
                    // A non-null entry means the source end sits on a temporary node, which is
                    // removed once the edge is back on its group node.
                    Node3 node4 = (Node3)edgemap.get(edge3);
                    Node3 node6 = null;
                    if(node4 != null)
                    {
                        node6 = edge3.source();
                    } else
                    {
                        node4 = edge3.source();
                    }
                    Node3 node5;
                    Node3 node7 = null;
                    if((node5 = (Node3)edgemap1.get(edge3)) != null)
                    {
                        node7 = edge3.target();
                    } else
                    {
                        node5 = edge3.target();
                    }

                    // The path is read before changeEdge and written back after it, so the
                    // computed points stay on the edge whatever changeEdge does to them.
                    final ChainList chainlist3 = graph.getPath(edge3);
                    graph.changeEdge(edge3, node4, node5);
                    graph.setPath(edge3, chainlist3);
                    if(node6 != null) {
                        graph.removeNode(node6);
                    }
                    if((node7 != null) && (node7 != node6))
                        graph.removeNode(node7);
                }

                for(nodecursor1 = graph.nodes(); nodecursor1.ok(); nodecursor1.next()) {
                    if(typedstore.getBoolean(nodecursor1.node()))
                        graph.removeNode(nodecursor1.node());
                }

                ls.setScope(byte0);
                graph.removeDataProvider(key);
                if(dataprovider != null) {
                    graph.addDataProvider(key, dataprovider);
                }
                graph.disposeEdgeMap(edgemap);
                graph.disposeEdgeMap(edgemap1);
                graph.disposeNodeMap(typedstore);
                helper.dispose();
                return;
            }
            // Unhide the batch's endpoints and edges so the next core run sees them.
            for(EdgeCursor edgecursor2 = edgelist2.edges(); edgecursor2.ok(); edgecursor2.next()) {

                final Edge edge2 = edgecursor2.edge();
                boolean flag5;
                flag5 = graph.containsNode(edge2.source());
                if(!flag5)
                    graph.unhideNode(edge2.source());
                if(!graph.containsNode(edge2.target()))
                    graph.unhideNode(edge2.target());
                if(!graph.containsEdge(edge2))
                    graph.unhideEdge(edge2);
            }

            getCoreLayouter().doLayout(graph);

            for(EdgeCursor edgecursor3 = edgelist2.edges(); edgecursor3.ok(); edgecursor3.next()) {

                final Edge edge4 = edgecursor3.edge();
                boolean flag5 = groupNodes.getBoolean(edge4.source());
                // A routed end at a group node moves to a new 5 by 5 node centred on the path's
                // first point (last point for the target), so the route stays put while the group
                // is hidden again.
                if(flag5) {
                    final Node3 node8 = graph.createNode();
                    graph.setSize(node8, 5D, 5D);
                    final ChainList chainlist4 = graph.getPath(edge4);
                    graph.setCenter(node8, (Point2)chainlist4.peekFirst());
                    Node3 node10 = edge4.source();
                    graph.changeEdge(edge4, node8, edge4.target());
                    graph.setPath(edge4, chainlist4);
                    edgemap.set(edge4, node10);
                }
                flag5 = groupNodes.getBoolean(edge4.target());
                if(flag5) {
                    final Node3 node9 = graph.createNode();
                    graph.setSize(node9, 5D, 5D);
                    final ChainList chainlist5 = graph.getPath(edge4);
                    graph.setCenter(node9, (Point2)chainlist5.peekLast());
                    Node3 node11 = edge4.target();
                    graph.changeEdge(edge4, edge4.source(), node9);
                    graph.setPath(edge4, chainlist5);
                    edgemap1.set(edge4, node11);
                }
            }

            // Group nodes made visible for this batch are hidden again before the next round.
            NodeCursor nodecursor2 = elementlist.nodes();
            while(nodecursor2.ok()) {
                final boolean flag1x = graph.containsNode(nodecursor2.node());
                if(flag1x)
                    graph.hideNode(nodecursor2.node());
                nodecursor2.next();
            }

        }
    }

    /**
     * Walks down the chain of core layouters through LayoutStage instances and returns the first
     * FixedGroupingState, or null when the chain ends without one.
     */
    FixedGroupingState getLayoutStage() {
        Layouter layouter = getCoreLayouter();
        while(layouter instanceof LayoutStage)
            if(layouter instanceof FixedGroupingState)
                return (FixedGroupingState)layouter;
            else
                layouter = ((LayoutStage)layouter).getCoreLayouter();
        return null;
    }
}
