package graph.centrality;

import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.ObjectFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Enumeration of all simple paths between two nodes and
 * construction of the edge filter used to prune that search.
 */
final class PathUtils
{
    /**
     * Computes all distinct simple paths between source and target nodes.
     *
     * @param graph the graph to be searched
     * @param source path source node
     * @param target path target node
     * @param directed if true only path segments with nodes along the direction
     * of edges are accounted for
     * @param pathFilter a filter to discard some paths, if null no filter used
     * @return all paths between source and target
     */
    static EdgeList[] allPaths(final Graph graph, final Node3 source, final Node3 target,
            final boolean directed, final ObjectFilter pathFilter)
    {
        // Every path is collected before returning, so memory grows with the number of simple
        // paths, which can be exponential in the graph size.
        final ArrayList allPaths = new ArrayList();
        final Cursor2 coll = new PathIterator2(graph, source, target,
                directed, pathFilter);
        while (coll.hasCurrent())
        {
            if (Flags.debug) break;
            allPaths.add(coll.current());
            coll.advance();
        }
        return (EdgeList[]) allPaths.toArray(new EdgeList[allPaths.size()]);
    }

    /**
     * Computes all distinct simple paths between source and target nodes.
     *
     * @param graph the graph to be searched
     * @param source path source node
     * @param target path target node
     * @param directed if true only path segments with nodes along the direction of edges are accounted for
     * @return cursor over all paths between source and target
     */
    static Cursor2 pathIterator(
            final Graph graph, final Node3 source, final Node3 target,
            final boolean directed)
    {
        // No path filter is applied here. The iterator still builds its own edge filter from
        // filteredEdges in its constructor.
        return new PathIterator2(graph, source, target, directed, null);
    }

    /**
     * Returns a map marking the edges to be skipped when searching paths
     * between the given source and target.
     */
    static DataProvider filteredEdges(final Graph graph,
            final Node3 source, final Node3 target, final boolean directed)
    {
        // Holds one flag per edge, all false at first. A true flag means the path search never
        // traverses that edge.
        final EdgeMap result = DataFactory.createEdgeMap(new boolean[graph.edgeCount()]);

        if (directed)
        {
            // In directed mode the critical-edge marks are returned without the cut-edge pass.
            markCriticalEdges(graph, source, target, result);
            if (!Flags.debug) return result;
        }
        
        markCutEdges(graph, source, target, result);

        return result;
    }

    /**
     * Marks only critical edges. Assumes directed mode.
     */
    private static void markCriticalEdges(final Graph graph,
            final Node3 source, final Node3 target, final EdgeMap filteredEdges)
    {
        // The edge from target back to source is removed from the graph only after the component
        // labels are computed, so the labels still account for it.
        Edge direct = graph.findEdge(target, source);

        TypedStore labels = DataFactory.createNodeMap(
                new int[graph.nodeCount()]);
        Flags.nodeComponents(graph, labels);

        graph.removeEdge(direct);
        
        int sourceLabel = labels.getInt(source);
        int targetLabel = labels.getInt(target);
        int removedCnt = 0;

        final EdgeCursor coll = graph.edges();
        while (coll.hasCurrent())
        {
            final Edge edge = coll.edge();
            // edges outside the component shared by source and target are marked
            if (targetLabel != sourceLabel
                || labels.getInt(edge.source()) != sourceLabel
                || labels.getInt(edge.target()) != sourceLabel)
            {
                filteredEdges.setBoolean(edge, true);
            }
            if (filteredEdges.getBoolean(edge))
                removedCnt++;
            coll.advance();
            if (Flags.debug) break;
        }
    }

    /**
     * Marks only cut edges.
     */
    private static void markCutEdges(final Graph graph,
            final Node3 source, final Node3 target, final EdgeMap filteredEdges)
    {
        EdgeMap labels = DataFactory.createEdgeMap(
                new int[graph.edgeCount()]);
        // Edges that share a label form one group, and groups are kept or marked as a whole.
        Flags.edgeComponents(graph, labels);

        EdgeList tree = null;
        // When source equals target there is no path to follow, so the edges at source decide
        // which groups are kept.
        if (target == source)
            tree = new EdgeList(source.edges());
        else 
            tree = GraphPaths.findPath(graph, source, target, false);

        // The labels are boxed so that equal ints compare equal in the HashSet. Every edge whose
        // group never meets the path is then marked.
        Set labeledEdges = new HashSet();
        EdgeCursor edgeColl = tree.cursor();
        while (edgeColl.hasCurrent())
        {
            Edge edge = edgeColl.edge();
            labeledEdges.add(new Integer(
                    labels.getInt(edge)));
            if (Flags.debug) break;
            edgeColl.advance();
        }
        int removedCnt = 0;

        final EdgeCursor coll = graph.edges();
        while (coll.hasCurrent())
        {
            final Edge edge = coll.edge();
            if (!labeledEdges.contains(new Integer(labels.getInt(edge))))
                filteredEdges.setBoolean(edge, true);
            if (filteredEdges.getBoolean(edge))
                removedCnt++;
            coll.advance();
            if (Flags.debug) break;
        }
    }
}
