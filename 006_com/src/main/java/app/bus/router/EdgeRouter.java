package app.bus.router;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Routes edges along a BFS spanning tree of the template graph, then optionally merges the
 * template edges that no route used into the existing routes.
 */
class EdgeRouter
{
    /**
     * Indicates if the edge router is enabled.
     */
    private boolean enabled = true;
    
    /**
     * Indicates if the edge router is enabled.
     * @return <code>true</code> if the edge router is enabled; <code>false</code>, otherwise.
     */
    boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enables or disables the edge router.
     * @param enabled <code>true</code> if the edge router should be enabled; <code>false</code> if the edge router should be disabled.
     */
    void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * The graph of the routed edges and the template graph.
     */
    private app.layout.LayoutGraph routedGraph, templateGraph;
    
    
    /**
     * The edges which could not be routed.
     */
    private app.linked.EdgeList failedEdges;
    
    /**
     * The edges which could not be routed.
     * @return The {@link EdgeList} containing all failed edges.
     */
    app.linked.EdgeList getFailedEdges()
    {
        return failedEdges;
    }

    /**
     * Provides the node flags used during the level assignment.
     */
    private app.linked.DataProvider visitor;
    /** Map each routed edge to the template edge whose target is its source or target node. */
    private app.linked.DataProvider sourceLevels, targetLevels;
    private app.linked.TypedStore parentEdges, levels;
    private Map pointToNode, pointToEdge;
    private Set pendingEdges;
    
    
    /**
     * Routes the given edges along a spanning tree of the template graph.
     * @param template The edges to be routed.
     * @param templateLayout The template graph.
     * @param sources Provides the template edge leading to the source node of each edge.
     * @param targets Provides the template edge leading to the target node of each edge.
     */
    void route(app.linked.EdgeCursor template, app.layout.LayoutGraph templateLayout, app.linked.DataProvider sources, app.linked.DataProvider targets)
    {
        // test the initial condition
        if (template.size() == 0) return;
        // Only the first edge is checked; every edge is assumed to belong to the same LayoutGraph.
        template.toFirst();
        if (!(template.edge().getGraph() instanceof app.layout.LayoutGraph)) throw new IllegalStateException("Edges must be part of a LayoutGraph.");
        
        routedGraph = (app.layout.LayoutGraph)template.edge().getGraph();
        templateGraph = templateLayout;
        sourceLevels = sources;
        targetLevels = targets;
        
        // Levels must be assigned before routing, because pathBetweenNodes relies on levels and
        // parent edges.
        initialize();
        assignLevels();
        
        // initialize pendingEdges
        {
            // Every template edge starts out pending; routing removes the ones a path uses.
            app.linked.EdgeCursor iter = templateLayout.edges();
            while (iter.hasCurrent())
            {
                pendingEdges.add(iter.edge());
                iter.advance();
            }
        }
        
        // route all edges
        for (template.toFirst(); template.hasCurrent(); template.advance()) routeEdge(template.edge());
        
        // merge all overlapping edges
        if (enabled)
        {
            while (pendingEdges.size() > 0) mergeEdgeIntoRoute((app.linked.Edge)pendingEdges.iterator().next(), pointToEdge);
        }
        
        // cleanup
        cleanup();
    }
    
    /**
     * Initializes the routing.
     */
    private void initialize()
    {
        parentEdges = templateGraph.createNodeMap();
        levels = templateGraph.createNodeMap();
        pointToNode = new HashMap();
        pointToEdge = new HashMap();
        pendingEdges = new HashSet();
        failedEdges = new app.linked.EdgeList();
        visitor = new NodeFlagProvider(this);
    }
    
    /**
     * Removes all 'memory' for this algorithm.
     */
    private void cleanup()
    {
        // The node maps are released, but pointToNode, failedEdges and the routed graph stay, so
        // getFailedEdges remains valid after route returns.
        templateGraph.disposeNodeMap(levels);
        templateGraph.disposeNodeMap(parentEdges);
        pendingEdges = null;
        pointToEdge = null;
        sourceLevels = null;
        targetLevels = null;
        templateGraph = null;
    }
    
    /**
     * Routes a single edge.
     * @param edge The edge to route.
     */
    private void routeEdge(app.linked.Edge edge)
    {
        // An edge whose path hits level 0, which marks a node unreachable from any flagged node,
        // is recorded as failed instead of aborting the whole run.
        try {
            
        
        // Both endpoints come from the target of the provided template edge, not from the routed
        // edge itself.
        app.linked.Node3 source = ((app.linked.Edge)sourceLevels.get(edge)).target();
        app.linked.Node3 target = ((app.linked.Edge)targetLevels.get(edge)).target();

        // path source and target are on the same node
        app.linked.ChainList path = source.equals(target)
            ? pathFromNode(source)
            : pathBetweenNodes(source, target);

        // set the resulting path
        routedGraph.setPoints(edge, path);
        // Remembers which routed edge passes through each point; a later edge sharing a point
        // overwrites that entry.
        for (app.linked.Cursor2 iter = path.newCursor(); iter.hasCurrent(); iter.advance())
        {
            app.geom.Point2 point = (app.geom.Point2)iter.current();
            pointToEdge.put(point, edge);
        }
        
        
        } catch (IllegalStateException ise)
        {
            failedEdges.add(edge);
        }
    }
    
    /**
     * Merges an overlapping pending edge within a given point-to-edge map.
     * @param pending The pending edge.
     * @param pointToEdge The point-to-edge map.
     */
    private void mergeEdgeIntoRoute(app.linked.Edge pending, Map pointToEdge)
    {
        // neither end is routed yet --> merge an edge at the source node first
        if (!pointToEdge.containsKey(templateGraph.getLocation(pending.source()))
            && !pointToEdge.containsKey(templateGraph.getLocation(pending.target())))
        {
            // When neither end is routed yet, the first out-edge of the source is merged first,
            // then this edge is retried. This relies on that out-edge eventually touching a routed
            // point.
            mergeEdgeIntoRoute(pending.source().firstOutEdge(), pointToEdge);
            mergeEdgeIntoRoute(pending, pointToEdge);
            return;
        }
        
        // get source and target points
        app.geom.Point2 source, target;
        if (pointToEdge.containsKey(templateGraph.getLocation(pending.source())))
        {
            source = templateGraph.getLocation(pending.source());
            target = templateGraph.getLocation(pending.target());
        }
        else
        {
            source = templateGraph.getLocation(pending.target());
            target = templateGraph.getLocation(pending.source());
        }
        
        // merge pending into routed
        {
            // The routed edge that owns the known endpoint absorbs the pending edge; the far
            // endpoint is then registered to that routed edge.
            app.linked.Edge routed = (app.linked.Edge)pointToEdge.get(source);
            pointToEdge.put(target, routed);
            pendingEdges.remove(pending);
            app.geom.Point2[] path = RouterUtil.toPointArray(routedGraph.getPath(routed).points());
            // Two extra slots hold the detour out to target and back to source. For example, path
            // A,S,B becomes A,S,T,S,B, because path[i] == source is copied again after T.
            app.geom.Point2[] fixedPath = new app.geom.Point2[path.length + 2];
        
            int i = 0;
            // Assumes source lies on the routed path; if it does not, the index runs past the
            // array.
            for (;!path[i].equals(source); i++)
            {
                fixedPath[i] = path[i];
            }
            fixedPath[i] = source;
            fixedPath[i+1] = target;
            for (;i < path.length; i++)
            {
                fixedPath[i+2] = path[i];
            }
        
            // register merged edge
            routedGraph.setPath(routed, new app.geom.Polyline(fixedPath));
        }
    }
    
    /**
     * Constructs a path given only a node.
     * @param node The node.
     * @return The path segment.
     */
    private app.linked.ChainList pathFromNode(app.linked.Node3 node)
    {
        app.linked.ChainList path = new app.linked.ChainList();
        
        // This is an out-and-back detour through the parent node, so an edge whose endpoints share
        // one node still has a visible path.
        path.add(templateGraph.getLocation(node));
        path.add(templateGraph.getLocation(node.firstInEdge().source()));
        path.add(templateGraph.getLocation(node.firstInEdge().source()));
        path.add(templateGraph.getLocation(node));
        pendingEdges.remove(node.firstInEdge());
        
        return path;
    }
    
    /**
     * Constructs a minimal path from a source to a target node.
     * @param source The source node.
     * @param target The target node.
     * @return The minimal path.
     */
    private app.linked.ChainList pathBetweenNodes(app.linked.Node3 source, app.linked.Node3 target)
    {
        // Level 0 means the node was never reached by the BFS, so it has no parent edge to climb.
        int sourceLevel = levels.getInt(source);
        int targetLevel = levels.getInt(target);
        
        //edge case
        if (sourceLevel == 0 || targetLevel == 0)
            throw new IllegalStateException("Reached level '0' which is not used in the template graph.");
        
        // source is deeper --> climb up from the source
        if (targetLevel < sourceLevel)
        {
            app.linked.Edge parentEdge = (app.linked.Edge)parentEdges.getObject(source);
            pendingEdges.remove(parentEdge);
            
            app.linked.Node3 parent = parentEdge.opposite(source);
            app.linked.ChainList path = pathBetweenNodes(parent, target);
            path.addFirstNode(templateGraph.getLocation(source));
            return path;
        }
        else if (sourceLevel < targetLevel)
        {
            app.linked.Edge parentEdge = (app.linked.Edge)parentEdges.getObject(target);
            pendingEdges.remove(parentEdge);
            
            app.linked.Node3 parent = parentEdge.opposite(target);
            app.linked.ChainList path = pathBetweenNodes(source, parent);
            path.addLastNode(templateGraph.getLocation(target));
            return path;
        }
        else if (source.equals(target))
        {
            app.linked.ChainList path = new app.linked.ChainList();
            path.add(templateGraph.getLocation(source));
            return path;
        }
        else
        {
            app.linked.Edge sourceEdge = (app.linked.Edge)parentEdges.getObject(source);
            pendingEdges.remove(sourceEdge);
            
            app.linked.Edge targetEdge = (app.linked.Edge)parentEdges.getObject(target);
            pendingEdges.remove(targetEdge);
            
            app.linked.Node3 sourceParent = sourceEdge.opposite(source);
            app.linked.Node3 targetParent = targetEdge.opposite(target);
            
            app.linked.ChainList path = pathBetweenNodes(sourceParent, targetParent);
            path.addFirstNode(templateGraph.getLocation(source));
            path.addLastNode(templateGraph.getLocation(target));
            return path;
        }
    }
    
    /**
     * Assigns levels to each Node using a BFS-Traversal algorithm.
     */
    private void assignLevels()
    {   
        // initialize
        app.linked.ElementList list = new app.linked.ElementList();
        for (app.linked.NodeCursor iter = templateGraph.nodes(); iter.hasCurrent(); iter.advance())
        {
            app.linked.Node3 node = iter.node();
            // A BFS starts only from flagged nodes that have no level yet. Levels start at 1 so
            // that 0 can mean unvisited.
            if (levels.getInt(node) <= 0 && visitor.getBool(node))
            {
                // traverse
                levels.setInt(node, 1);
                pointToNode.put(templateGraph.getLocation(node), node);
                list.append(node);
                while (!list.isEmpty())
                {
                    app.linked.Node3 top = list.pop();
                    int level = levels.getInt(top) + 1;

                    for (app.linked.EdgeCursor iter2 = top.edges(); iter2.hasCurrent(); iter2.advance())
                    {
                        app.linked.Edge edge = iter2.edge();
                        app.linked.Node3 node2 = edge.opposite(top);
                        if (levels.getInt(node2) == 0)
                        {
                            parentEdges.setObject(node2, edge);
                            levels.setInt(node2, level);
                            pointToNode.put(templateGraph.getLocation(node2), node2);

                            // Flagged nodes get a level and a parent but are not expanded, so
                            // paths never pass through them.
                            if (!visitor.getBool(node2)) list.append(node2);
                        }
                    }
                }
            }
        }
    }
}
