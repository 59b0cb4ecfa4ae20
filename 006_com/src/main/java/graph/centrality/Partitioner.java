package graph.centrality;

import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;

/**
 * Breadth-first layering of a graph.
 * Returns a list of levels ordered by distance from root.
 */
public class Partitioner
{
    /**
     * Numerically BOTH equals OUT | IN, but the code compares the three as distinct values.
     */
    public static final byte DIRECTION_OUT = 1;
    public static final byte DIRECTION_IN = 2;
    public static final byte DIRECTION_BOTH = 3;

    /**
     * Traverses the graph and returns a list of levels ordered by distance
     * from root. Levels are represented as collections of nodes.
     */
    public static ElementList[] search(final Graph graph, final ElementList root)
    {
        // Distances go to a fresh map that is then discarded.
        return search(graph, root, DataFactory.createNodeMap(new int[graph.nodeCount()]));
    }

    /**
     * @param rootFilter selects the root nodes
     */
    public static ElementList[] search(final Graph graph, final DataProvider rootFilter)
    {
        return search(graph, new ElementList(graph.nodes(), rootFilter));
    }

    public static ElementList[] search(final Graph graph,
            final DataProvider edgeFilter, final TypedStore distances)
    {
        // The map named edgeFilter selects root nodes here, in the same way as rootFilter.
        return search(graph, new ElementList(graph.nodes(), edgeFilter), distances);
    }

    /**
     * Traverses the graph and returns a list of levels ordered by distance
     * from root. Levels are represented as collections of nodes.
     *
     * @param root the search root
     * @param hops distances are written into this map
     */
    public static ElementList[] search(
            final Graph graph, final ElementList root, final TypedStore hops)
    {
        return search(graph, root, false, hops);
    }

    /**
     * Traverses the graph and returns a list of levels ordered by
     * level distance from root. Levels are represented as collections of nodes.
     *
     * @param root the search root
     * @param directed directed search mode if true, undirected search mode if false
     * @param hops distances are written into this map
     */
    public static ElementList[] search(final Graph graph,
            final ElementList root, final boolean directed, final TypedStore hops)
    {
        // A maxDist of 0 or less means no distance limit.
        return search(graph, root, directed, hops, 0);
    }

    /**
     * Traverses the graph and returns a list of levels ordered by
     * level distance from root. Levels are represented as collections of nodes.
     * 
     * @param root the search root
     * @param directed directed search mode if true, undirected search mode if false
     * @param distances distances are written into this map
     * @param maxDist max. distance of nodes to include in the result
     */
    public static ElementList[] search(final Graph graph,
            final ElementList root, final boolean directed,
            final TypedStore distances, final int maxDist)
    {
        byte searchMode = DIRECTION_BOTH;
        // Directed mode follows predecessors, so the levels hold nodes that reach the root along
        // edge direction.
        if (directed) searchMode = DIRECTION_IN;
        return searchDirected(graph, root,searchMode, distances, maxDist);  
    }

    /**
     * Traverses the graph and returns a list of levels ordered by
     * level distance from root. Levels are represented as collections of nodes.
     * 
     * @param root the search root
     * @param direction the edge search mode
     * @param distances distances are written into this map
     * @param maxDist max. distance of nodes to include in the result
     * @throws IllegalArgumentException if the direction is not supported
     */
    public static ElementList[] searchDirected(final Graph graph,
            final ElementList root, final byte direction,
            final TypedStore distances, final int maxDist)
    {
        final ChainList levels = new ChainList();
        NodeCursor nodeColl;
        int distance = 0;

        // The direction is validated first, so an unsupported value throws even for an empty
        // graph.
        switch (direction)
        {
            case DIRECTION_BOTH:
                break;
            case DIRECTION_IN:
                break;
            case DIRECTION_OUT:
                break;
            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
        }
        
        // For an empty graph the distances map is left untouched.
        if (graph.isEmpty())
            return new ElementList[] {};

        ElementList nextLevel = new ElementList();
        // initialize node with distance -1
        nodeColl = graph.nodes();
        while (nodeColl.hasCurrent())
        {
            // -1 marks a node as not yet reached. Nodes never reached keep -1 after the search.
            distances.setInt(nodeColl.node(), -1);
            nodeColl.advance();
        }
        nodeColl = root.cursor();
        // collect nodes belonging to first level;
        while (nodeColl.hasCurrent())
        {
            final Node3 node = nodeColl.node();
            // All roots form level 0. A root listed twice appears twice in that level.
            distances.setInt(node, distance);
            nextLevel.addLastNode(node);
            nodeColl.advance();
        }
        // search until no more levels or max. dist. reached
        while (!nextLevel.isEmpty() && (maxDist <= 0 || distance != maxDist))
        {
              final ElementList currentLevel = nextLevel;
              levels.addLastNode(currentLevel);
              // prepare next level
              nextLevel = new ElementList(); 
              distance++;
              // scan the level's nodes and add their neighbors to the 
              // next level if they are not already marked as to-be-processed
              // or have been processed/collected before            
            nodeColl = currentLevel.cursor();
            while (nodeColl.hasCurrent())
            {
                final Node3 e1 = nodeColl.node();
                NodeCursor neighborColl;
                switch (direction)
                {
                    case DIRECTION_BOTH:
                        neighborColl = e1.neighbors();
                        break;
                    case DIRECTION_IN:
                        neighborColl = e1.predecessors();
                        break;
                    case DIRECTION_OUT:
                        neighborColl = e1.successors();
                        break;
                    default:
                        neighborColl = e1.neighbors();
                }
                while (neighborColl.hasCurrent())
                {
                    final Node3 e2 = neighborColl.node();
                    // Checking for -1 puts each node in exactly one level, the one at its smallest
                    // hop distance.
                    if (distances.getInt(e2) == -1)
                    {
                        distances.setInt(e2, distance);
                        nextLevel.addLastNode(e2);
                    }
                    neighborColl.advance();
                }
                nodeColl.advance();
            } 
        }
        
        return (ElementList[]) levels.toArray(new ElementList[levels.size()]);
    }
}
