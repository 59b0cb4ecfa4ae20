/*
 * Enumerates, one at a time, the paths from source to target as a forward-only cursor. reset
 * builds per-node edge cursors and visited flags, then findNextPath runs an iterative depth-first
 * search: path holds the edges walked so far, visited marks the nodes on it, and queue keeps the
 * nodes whose edge scan must resume. Edges marked true in the map from PathUtils.filteredEdges are
 * skipped. Each found path is copied, checked against the optional filter and returned, while the
 * search state stays in the fields so advance continues where the last call stopped.
 */
package graph.centrality;

import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.ObjectFilter;

class PathIterator2 implements Cursor2
{
    final Graph graph;
    final Node3 source;
    final Node3 target;
    final boolean directed;
    /**
     * Path reported by current; null once the search is exhausted.
     */
    EdgeList nextPath;
    private EdgeList path;
    private ElementList queue;
    private TypedStore visited;
    /**
     * Per node, an edge cursor whose position persists across findNextPath calls, so scanning
     * resumes instead of restarting.
     */
    private TypedStore predecessor;
    private ObjectFilter filter;
    private DataProvider weights;

    PathIterator2(Graph graph, Node3 source, Node3 target, boolean directed, ObjectFilter filter)
    {
        if (graph == null || source == null || target == null)
            throw new IllegalArgumentException("Arguments need to be non-null");

        weights = PathUtils.filteredEdges(graph, source, target, directed);
        this.graph = graph;
        this.source = source;
        this.target = target;
        this.directed = directed;
        this.filter = filter;
        // Finds the first path at once, so hasCurrent is valid right after construction.
        reset();
    }

    public void reset()
    {
        visited = DataFactory.createNodeMap(
                new boolean[graph.nodeCount()]);
        predecessor = DataFactory
                .createNodeMap(new EdgeCursor[graph.nodeCount()]);

        for (NodeCursor coll = graph.nodes(); coll.hasCurrent(); coll
                .advance())
        {
            final Node3 e = coll.node();
            // Directed mode scans only out-edges, so paths follow edge direction.
            predecessor.setObject(e, directed ? e.outEdges() : e.edges());
        }

        // determine all paths between s,t
        queue = new ElementList();
        // The source starts marked, so no path passes back through it.
        visited.setBoolean(source, true);
        queue.push(source);
        path = new EdgeList();
        nextPath = findNextPath();
    }

    public boolean hasCurrent()
    {
        return nextPath != null;
    }

    public void advance()
    {
        nextPath = findNextPath();
    }

    private EdgeList findNextPath()
    {
        while (!queue.isEmpty())
        {
            Node3 e = queue.pop();
            EdgeCursor adjColl = (EdgeCursor) predecessor.getObject(e);
            while (adjColl.hasCurrent())
            {
                final Edge nextEdge = adjColl.edge();
                // skip filtered edges
                if (weights != null && weights.getBoolean(nextEdge))
                {
                    adjColl.advance();
                    continue;
                }
                final Node3 f = nextEdge.opposite(e);
                if (f == target)
                {
                    // When source equals target, the edge just walked out on is refused, so a
                    // cycle cannot go out and back along one edge.
                    if (source != target || path.isEmpty() || nextEdge != path.lastEdge())
                    {
                        path.add(nextEdge);
                        adjColl.advance();
                        boolean match = true;
                        if (filter != null)
                            match = filter.accept(path);
                        if (match)
                        {
                            // Re-pushes e so the next call continues with e's remaining edges; its
                            // cursor is already past nextEdge, so this path is not returned again.
                            queue.push(e);
                            // Copy, because path is shortened right after and extended later.
                            EdgeList result = new EdgeList(path);
                            path.popLast();
                            return result;
                        }
                        else
                        {
                            path.popLast();
                            continue;
                        }
                    }
                    else
                    {
                        adjColl.advance();
                        continue;
                    }
                }
                else if (!visited.getBoolean(f))
                {
                    visited.setBoolean(f, true);
                    // e is pushed before descending, so it is resumed once f's edges are
                    // exhausted.
                    queue.push(e);
                    path.add(nextEdge);
                    adjColl.advance();
                    adjColl = (EdgeCursor) predecessor.getObject(f);
                    e = f;
                }
                else
                {
                    adjColl.advance();
                }

            } // end inner loop

            // adjacency list for e is exhausted: drop the last path edge,
            // unmark e, rewind its cursor and continue
            if (!path.isEmpty())
            {
                path.removeCell(path.lastCell());
            }
            visited.setBoolean(e, false);
            // Rewound so that reaching e again along another path scans all its edges anew.
            adjColl.reset();

        } // end outer loop

        return null;
    }

    public Object current()
    {
        return nextPath;
    }

    public void moveToLast()
    {
        throw new UnsupportedOperationException();
    }

    public void retreat()
    {
        throw new UnsupportedOperationException();
    }

    public int size()
    {
        int result = 0;
        // Counts with a fresh, unfiltered iterator, so this cursor's position is untouched and the
        // count can exceed what a filtered cursor yields.
        Cursor2 pathColl = new PathIterator2(graph, source, target, directed, null);
        while (pathColl.hasCurrent())
        {
            result++;
            pathColl.advance();
            if (Flags.debug) break;
        }
        return result;
    }
}
