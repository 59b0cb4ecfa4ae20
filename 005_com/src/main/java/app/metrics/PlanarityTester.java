/*
 * Decides whether a graph can be drawn without crossings, one biconnected component at a time, by
 * hiding and unhiding parts of the shared graph field. isPlanar hides self-loops and parallel
 * edges, skips small components and rejects dense ones by edge count, then passes the rest to
 * testReducedSubgraph, which finds a cycle and calls testComponent. testComponent splits
 * everything off the cycle into segments with buildBridges and recurses on each non-trivial
 * segment, using a cycle rebuilt by splitPath. computeConflicts then joins interlacing segments in
 * a separate graph, and its EmbeddingValidator.isBipartite result decides. Edges get reversed
 * along the way, so isPlanar records each edge's source first and restores directions at the end.
 */
package app.metrics;

import c.c.EdgeList;
import c.c.NodeCursor;
import c.c.NodeStack;
import c.c.NodeMarks;

class PlanarityTester
{
    /**
     * Set by isPlanar and read by every other method, so one instance runs one test at a time, and
     * the other methods assume isPlanar has set it.
     */
    c.c.GraphObject graph;

    /**
     * flag1 starts true and the component loop stops at the first failing component; if the abort
     * flag is set, whatever flag1 holds at that moment is returned and restoring steps may be
     * skipped.
     */
    public boolean isPlanar(c.c.GraphObject gObj)
    {
        // Copied once, so a change to LayoutSnapshot.aborted during the call is not seen by this
        // method.
        boolean flag = LayoutSnapshot.aborted;
        graph = gObj;

        c.i.EdgeCollector edgecollector = new c.i.EdgeCollector(graph);
        // Self-loops stay hidden until the last unhideAll, after directions are restored; the two
        // collectors are undone in reverse order of creation.
        edgecollector.hideSelfLoops();
        // remember the original source of every edge so that the directions can be restored
        c.c.EdgeMarks edgemarks = graph.createEdgeMap();
        for(c.c.EdgeCursor edgecursor = graph.edges(); edgecursor.ok();)
        {
            edgemarks.set(edgecursor.edge(), edgecursor.edge().source());
            edgecursor.next();
            if(flag)
                break;
        }

        // Components are computed while parallel edges are still visible; they are hidden only
        // afterwards for the per-component tests.
        EdgeList aedgelist[] = GraphPartitioner.biconnectedComponents(graph);
        c.i.EdgeCollector edgecollector1 = new c.i.EdgeCollector(graph);
        edgecollector1.hideMultipleEdges();
        boolean flag1 = true;
        for(int i = 0; i < aedgelist.length && flag1; i++)
        {
            EdgeList edgelist = aedgelist[i];
            // components with fewer than nine edges are always planar
            if(edgelist.size() >= 9)
            {
                // Leaves only this component's edges visible, so the count test and the recursive
                // test see just that component; unhideAllExcept below undoes it before the next
                // one.
                c.i.EdgeCollector.hideAllExcept(graph, edgelist.edges());
                // a planar graph has at most 3n - 6 edges
                if(graph.edgeCount() > 3 * graph.nodeCount() - 6)
                    flag1 = false;
                else
                {
                    flag1 = testReducedSubgraph();
                    if(flag)
                        flag1 = false;
                }
                c.i.EdgeCollector.unhideAllExcept(graph, edgelist.edges());
            }
            if(flag)
                break;
        }

        edgecollector1.unhideAll();
        // restore the original edge directions
        for(c.c.EdgeCursor edgecursor1 = graph.edges(); edgecursor1.ok();)
        {
            c.c.Edge edge = edgecursor1.edge();
            if(flag)
                return flag1;
            // The stored source differs only for edges reversed by removeEdgesAt during the test;
            // other edges are left as they are.
            if(edgemarks.get(edge) != edge.source())
                graph.reverseEdge(edge);
            edgecursor1.next();
            if(flag)
                break;
        }

        graph.disposeEdgeMap(edgemarks);
        edgecollector.unhideAll();
        return flag1;
    }

    boolean testReducedSubgraph()
    {
        EdgeList edgelist = findEssentialSubgraph();
        // An empty list means findCycle found no cycle, or the cycle had no segments at all; both
        // count as planar.
        if(edgelist.isEmpty())
            return true;
        else
            return testComponent(edgelist);
    }

    /**
     * edgelist is a cycle whose edges are oriented head to tail; the result is true when the cycle
     * with all its segments passes.
     */
    boolean testComponent(EdgeList edgelist)
    {
        boolean flag = LayoutSnapshot.aborted;
        debugDump(edgelist);
        debugPrint(">>>isPlanar");
        c.c.Chain chain = buildBridges(edgelist);
        // All segments are hidden first so that each recursive call sees only the cycle plus the
        // one segment being tested.
        for(c.c.BendCursor bendcursor = chain.cursor(); bendcursor.ok();)
        {
            ((PathBuilder)bendcursor.current()).hide(graph);
            bendcursor.next();
            if(flag)
                break;
        }

        boolean flag1 = true;
        c.c.BendCursor bendcursor1 = chain.cursor();
        boolean flag2 = false;
        boolean flag3 = false;
        // test every non-trivial segment together with the cycle recursively
        for(; bendcursor1.ok(); bendcursor1.next())
        {
            PathBuilder pathbuilder = (PathBuilder)bendcursor1.current();
            flag2 = pathbuilder.isTrivial();
            if(flag)
            {
                flag3 = true;
                break;
            }
            if(!flag2)
            {
                pathbuilder.unhide(graph);
                debugPrint("---findPath--");
                // splitPath builds a new cycle through the unhidden segment, and the recursion
                // works on that cycle.
                EdgeList edgelist1 = splitPath(edgelist);
                flag1 = testComponent(edgelist1);
                // Hidden again so that the next segment is tested alone.
                pathbuilder.hide(graph);
                if(!flag1)
                    break;
            }
        }

        if(!flag3)
        {
            // After a normal pass the cursor is rewound so that the loop below unhides every
            // segment, giving the caller back the graph it passed in.
            bendcursor1 = chain.cursor();
            flag2 = bendcursor1.ok();
        }
        while(flag2)
        {
            ((PathBuilder)bendcursor1.current()).unhide(graph);
            bendcursor1.next();
            if(flag)
                return flag1;
            flag2 = bendcursor1.ok();
        }

        // Conflicts are only computed when every recursive test passed.
        if(flag1)
            flag1 = !computeConflicts(chain, edgelist);
        debugDump(edgelist);
        debugPrint((new StringBuffer()).append("<<<isPlanar ").append(flag1).toString());
        return flag1;
    }

    /**
     * Returns true when the segments cannot be split into two non-interlacing groups: nodes of the
     * conflict graph are created lazily, only for segments that take part in a conflict, and the
     * result is the negation of EmbeddingValidator.isBipartite on that graph.
     */
    boolean computeConflicts(c.c.Chain chain, EdgeList edgelist)
    {
        boolean flag = LayoutSnapshot.aborted;
        c.c.GraphObject graphobject = new c.c.GraphObject();
        // Cycle nodes get a mark here; nodes off the cycle keep none, so a null mark below means
        // "not on the cycle".
        NodeMarks nodemarks = markNodes(edgelist);
        c.c.EdgeMarks edgemarks = graph.createEdgeMap();
        c.c.Cell cell = chain.firstCell();
        while(cell != null)
        {
            ((PathBuilder)cell.getInfo()).mark(nodemarks, edgemarks);
            cell = cell.succ();
            if(flag)
                break;
        }
        if(!flag)
            cell = chain.firstCell();

        for(; cell != null; cell = cell.succ())
        {
            PathBuilder pathbuilder = (PathBuilder)cell.getInfo();
            // Counts the attachments of the current segment met so far along the cycle; starting
            // at -1 makes the first attachment number 0.
            int j3 = -1;
            if(flag)
            {
                boolean flag5 = !EmbeddingValidator.isBipartite(graphobject);
                cleanup(graphobject);
                return flag5;
            }
            // number the cycle nodes by the attachments of this segment
            for(c.c.EdgeCursor edgecursor2 = edgelist.edges(); edgecursor2.ok(); edgecursor2.next())
            {
                // Walking the cycle in order, attachment k gets label 2k, and nodes between
                // attachments k and k+1 get 2k+1. Example: six cycle nodes with attachments at the
                // second and fifth give labels -1, 0, 1, 1, 2, 3, and j3 ends at 1.
                c.c.Node2 node2 = edgecursor2.edge().source();
                boolean flag1 = false;
                for(c.c.EdgeCursor edgecursor4 = node2.edges(); edgecursor4.ok(); edgecursor4.next())
                {
                    if(edgemarks.get(edgecursor4.edge()) == pathbuilder)
                    {
                        flag1 = true;
                        break;
                    }
                }

                if(flag1)
                {
                    j3++;
                    nodemarks.setInt(node2, 2 * j3);
                    if(flag)
                        nodemarks.setInt(node2, 2 * j3 + 1);
                } else
                {
                    nodemarks.setInt(node2, 2 * j3 + 1);
                }
            }

            // every later segment that interlaces with this one gets a conflict edge
            for(c.c.Cell cell2 = cell.succ(); cell2 != null;)
            {
                PathBuilder pathbuilder1 = (PathBuilder)cell2.getInfo();
                // l2 and i3 collect the highest and lowest cycle label the other segment touches;
                // the start values lie outside any label, which runs from -1 to 2*j3+1.
                int l2 = -3;
                int i3 = 4 * j3 + 1;
                boolean flag2 = false;
                for(c.c.EdgeCursor edgecursor5 = pathbuilder1.edges(); edgecursor5.ok();)
                {
                    c.c.Edge edge = edgecursor5.edge();
                    Object obj = nodemarks.get(edge.source());
                    if(obj != null)
                    {
                        int k3 = nodemarks.getInt(edge.source());
                        // Nodes before the first attachment were labelled -1; they lie in the same
                        // gap as those after the last attachment, so they take that label.
                        if(k3 < 0)
                            k3 = 2 * j3 + 1;
                        // Records an attachment strictly between the current segment's first and
                        // last attachments.
                        if(k3 > 0 && k3 < 2 * j3)
                            flag2 = true;
                        l2 = Math.max(l2, k3);
                        i3 = Math.min(i3, k3);
                    }
                    if(nodemarks.get(edge.target()) != null)
                    {
                        int l3 = nodemarks.getInt(edge.target());
                        if(l3 < 0)
                            l3 = 2 * j3 + 1;
                        if(l3 > 0 && l3 < 2 * j3)
                            flag2 = true;
                        l2 = Math.max(l2, l3);
                        i3 = Math.min(i3, l3);
                    }
                    edgecursor5.next();
                    if(flag)
                        break;
                }

                boolean flag3 = false;
                // Integer division maps labels to gap positions. With j3 = 1, labels 1 and 3 give
                // 2-0 = 2, a conflict; labels 0 and 2 give 1-0 = 1, which stays inside one gap.
                if((l2 + 1) / 2 - i3 / 2 > 1)
                {
                    // A segment spanning from the first attachment past the last one conflicts
                    // only if it also touches a node strictly between them. Labels 0 and 3 alone
                    // give no conflict.
                    if(i3 == 0 && l2 >= 2 * j3)
                    {
                        if(flag2)
                        {
                            flag3 = true;
                            if(flag)
                                flag3 = true;
                        }
                    } else
                    {
                        flag3 = true;
                    }
                }
                if(flag3)
                {
                    // The conflict node is stored on the segment, so each segment has at most one
                    // node in the conflict graph, however many conflicts it has.
                    c.c.Node2 node3 = pathbuilder.getConflictNode();
                    if(node3 == null)
                    {
                        node3 = graphobject.createNode();
                        pathbuilder.setConflictNode(node3);
                    }
                    c.c.Node2 node4 = pathbuilder1.getConflictNode();
                    if(node4 == null)
                    {
                        node4 = graphobject.createNode();
                        pathbuilder1.setConflictNode(node4);
                    }
                    graphobject.createEdge(node3, node4);
                }
                cell2 = cell2.succ();
                if(flag)
                    break;
            }
        }

        graph.disposeNodeMap(nodemarks);
        graph.disposeEdgeMap(edgemarks);
        boolean flag4 = !EmbeddingValidator.isBipartite(graphobject);
        cleanup(graphobject);
        return flag4;
    }

    c.c.Chain buildBridges(EdgeList edgelist)
    {
        // Each chord of the cycle becomes a one-edge segment, and each connected part off the
        // cycle, with every edge touching it, becomes one segment; everything hidden here is
        // unhidden before returning.
        boolean flag = LayoutSnapshot.aborted;
        c.c.Chain chain = new c.c.Chain();
        NodeMarks nodemarks = graph.createNodeMap();
        c.i.EdgeCollector edgecollector = new c.i.EdgeCollector(graph);
        c.c.EdgeCursor edgecursor1 = edgelist.edges();
        while(true)
        {
            if(edgecursor1.ok())
            {
                c.c.Edge edge3 = edgecursor1.edge();
                // Marks edge sources, which are exactly the cycle nodes only because the cycle is
                // oriented head to tail by trimEdges and removeEdgesAt.
                nodemarks.setBool(edge3.source(), true);
                edgecollector.hideEdge(edge3);
                edgecursor1.next();
                if(flag)
                    break;
                continue;
            }
            // Cycle edges are already hidden, so the chord scan cannot mistake them for chords.
            edgecursor1 = graph.edges();
            break;
        }

        // chords of the cycle form segments of a single edge
        NodeMarks nodemarks1;
        while(true)
        {
            if(edgecursor1.ok())
            {
                c.c.Edge edge4 = edgecursor1.edge();
                nodemarks1 = nodemarks;
                if(flag)
                    break;
                if(nodemarks.getBool(edge4.source()) && nodemarks.getBool(edge4.target()))
                {
                    PathBuilder pathbuilder = new PathBuilder();
                    pathbuilder.addEdge(edge4);
                    edgecollector.hideEdge(edge4);
                    chain.addFirst(pathbuilder);
                }
                edgecursor1.next();
                continue;
            }
            nodemarks1 = graph.createNodeMap();
            break;
        }

        // every connected part off the cycle forms one segment with its attaching edges
        for(NodeCursor nodecursor = graph.nodes(); nodecursor.ok();)
        {
            c.c.Node2 node3 = nodecursor.node();
            if(flag)
                return chain;
            if(!nodemarks.getBool(node3) && !nodemarks1.getBool(node3))
            {
                nodemarks1.setBool(node3, true);
                NodeStack nodestack1 = new NodeStack();
                nodestack1.push(node3);
                PathBuilder pathbuilder1 = new PathBuilder();
                // Depth-first walk on an explicit stack. Nodes are marked before being pushed, so
                // each is visited once, and cycle nodes are never pushed, so the walk stops at
                // attachments.
                for(boolean flag3 = nodestack1.isEmpty(); !flag3; flag3 = nodestack1.isEmpty())
                {
                    c.c.Node2 node4 = nodestack1.pop();
                    pathbuilder1.addNode(node4);
                    for(c.c.EdgeCursor edgecursor3 = node4.edges(); edgecursor3.ok(); edgecursor3.next())
                    {
                        c.c.Edge edge5 = edgecursor3.edge();
                        c.c.Node2 node5 = edge5.opposite(node4);
                        pathbuilder1.addEdge(edge5);
                        // Hiding each edge as it is taken keeps it from being added again when its
                        // other end is popped.
                        edgecollector.hideEdge(edge5);
                        if(!nodemarks.getBool(node5) && !nodemarks1.getBool(node5))
                        {
                            nodemarks1.setBool(node5, true);
                            nodestack1.push(node5);
                        }
                    }
                }

                chain.addFirst(pathbuilder1);
            }
            nodecursor.next();
            if(flag)
                break;
        }

        edgecollector.unhideAll();
        graph.disposeNodeMap(nodemarks1);
        graph.disposeNodeMap(nodemarks);
        return chain;
    }

    NodeMarks markNodes(EdgeList edgelist)
    {
        boolean flag = LayoutSnapshot.aborted;
        // Marks the source of every listed edge; for an oriented cycle these are all its nodes.
        NodeMarks nodemarks = graph.createNodeMap();
        c.c.EdgeCursor edgecursor = edgelist.edges();
        do
        {
            if(!edgecursor.ok())
                break;
            if(flag)
                return nodemarks;
            c.c.Edge edge = edgecursor.edge();
            nodemarks.setBool(edge.source(), true);
            edgecursor.next();
            if(flag)
                return nodemarks;
        } while(true);
        return nodemarks;
    }

    public EdgeList findEssentialSubgraph()
    {
        // The cycle is oriented first because buildBridges and splitPath rely on edge sources
        // being the cycle nodes in order.
        EdgeList edgelist = SubgraphFinder.findCycle(graph, false);
        if(edgelist.isEmpty())
            return edgelist;
        trimEdges(edgelist);
        c.c.Chain chain = buildBridges(edgelist);
        // A cycle with no segments is planar, so the empty list tells testReducedSubgraph to
        // accept.
        if(chain.size() == 0)
            return new EdgeList();
        // With a single segment, the cycle is rebuilt by splitPath through that segment before
        // testing.
        if(chain.size() == 1)
            return splitPath(edgelist);
        else
            return edgelist;
    }

    void trimEdges(EdgeList edgelist)
    {
        // Orients the cycle list as a consecutive path: when the first edge's target is shared
        // with the second edge, the walk starts at the first edge's source, otherwise at its
        // target.
        boolean flag = LayoutSnapshot.aborted;
        if(edgelist.size() > 1)
        {
            c.c.Edge edge = (c.c.Edge)edgelist.get(0);
            c.c.Edge edge1 = (c.c.Edge)edgelist.get(1);
            // Example: for (a,b) followed by (c,b), b is shared, so the walk starts at a and the
            // second edge is reversed to (b,c).
            if(edge.target() == edge1.target() || edge.target() == edge1.source())
            {
                removeEdgesAt(edgelist, edge.source());
                if(!flag)
                    return;
            }
            removeEdgesAt(edgelist, edge.target());
            if(!flag)
                return;
        }
        if(edgelist.size() == 1)
            removeEdgesAt(edgelist, edgelist.firstEdge().source());
    }

    // reverses edges so that the list forms a path directed away from the given node
    void removeEdgesAt(EdgeList edgelist, c.c.Node2 node2)
    {
        boolean flag = LayoutSnapshot.aborted;
        c.c.EdgeCursor edgecursor = edgelist.edges();
        c.c.Edge edge2 = edgecursor.edge();
        if(edge2.source() != node2)
            graph.reverseEdge(edge2);
        edgecursor.next();
        while(edgecursor.ok())
        {
            c.c.Edge edge3 = edgecursor.edge();
            if(edge3.source() != edge2.target())
                graph.reverseEdge(edge3);
            edge2 = edge3;
            edgecursor.next();
            if(flag)
                break;
        }
    }

    // replaces the cycle part between the first two nodes of degree above two by another path
    EdgeList splitPath(EdgeList edgelist)
    {
        // cell and cell3 end up as the first two listed edges whose source has degree above two;
        // there must be at least two such edges.
        boolean flag = LayoutSnapshot.aborted;
        c.c.Cell cell = null;
        c.c.Cell cell3 = null;
        c.c.Node2 node;
        c.c.Cell cell1 = edgelist.firstCell();
        while(true)
        {
            if(cell1 != null)
            {
                node = ((c.c.Edge)cell1.getInfo()).source();
                if(flag)
                    break;
                if(node.degree() > 2)
                {
                    if(cell == null)
                        cell = cell1;
                    else if(cell3 == null)
                        cell3 = cell1;
                }
                cell1 = cell1.succ();
                continue;
            }
            node = ((c.c.Edge)cell.getInfo()).source();
            break;
        }

        c.c.Node2 node1 = ((c.c.Edge)cell3.getInfo()).source();
        c.i.EdgeCollector edgecollector = new c.i.EdgeCollector(graph);
        for(c.c.EdgeCursor edgecursor = edgelist.edges(); edgecursor.ok();)
        {
            c.c.Edge edge = edgecursor.edge();
            c.c.GraphObject graphobject = graph;
            if(flag)
                break;
            // The contains check keeps hideEdge from being called for an edge that is already out
            // of the graph.
            if(graphobject.contains(edge))
                edgecollector.hideEdge(edge);
            // Hides the cycle's nodes other than the two chosen endpoints, so findPath must route
            // between them through the segment side of the graph.
            if(cell.getInfo() != edge && cell3.getInfo() != edge)
                edgecollector.hideNode(edge.source());
            edgecursor.next();
            if(flag)
                break;
        }

        EdgeList edgelist1 = PathBuilder2.findPath(graph, node, node1, false);
        // Oriented from node, the path continues from the edges before cell, which end at node,
        // and leads into cell3's edge, which leaves node1, so the new list stays head to tail.
        removeEdgesAt(edgelist1, node);
        for(c.c.Cell cell2 = cell.pred(); cell2 != null; cell2 = cell2.pred())
        {
            edgelist1.addFirst(cell2.getInfo());
            if(flag)
                return edgelist1;
        }

        while(cell3 != null)
        {
            edgelist1.addLast(cell3.getInfo());
            cell3 = cell3.succ();
            if(flag)
                return edgelist1;
        }
        // Restores the cycle edges and nodes hidden for the path search before the caller works on
        // the new cycle.
        edgecollector.unhideAll();
        return edgelist1;
    }

    // no-op hook
    void debugPrint(String s)
    {
    }

    // no-op hook
    void debugDump(EdgeList edgelist)
    {
    }

    // no-op hook
    void cleanup(c.c.GraphObject gobject)
    {
    }
}
