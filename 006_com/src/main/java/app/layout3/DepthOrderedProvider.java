package app.layout3;

import app.linked.Edge;
import app.linked.Node3;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Orders the nodes and edges of a graph by depth levels obtained from a
* {@link DepthFinder}. Objects are grouped by depth, lowest depth first.
* The ordering within each depth level is an implementation detail and
* should not be relied upon.
*/
final class DepthOrderedProvider implements ElementIteratorSource
{
    private final DepthFinder depthFinder;

    /**
     * Set by SwitchableProvider. It only puts edges ahead of nodes before bucketing, so it changes
     * the order within a depth level only.
     */
    boolean ordered;


    DepthOrderedProvider(DepthFinder v) // package visible
    {
        depthFinder = v;
    }


    public Iterator forwardIterator(final Graph g, final int filterMask)
    {
        final ArrayList v = collectNodes((app.linked.Graph)g, filterMask);
        final ArrayIterator iter = new ArrayIterator(v);
        // FeatureFilter wraps the list only when a bit of 0x7c is set; otherwise the plain list
        // iterator is returned.
        return (filterMask & 0x7c) == 0? iter : new FeatureFilter(g, iter, filterMask, true);
    }


    public Iterator reverseIterator(final Graph g, final int filterMask)
    {
        final ArrayList v = collectNodes((app.linked.Graph)g, filterMask);
        // Walks the same list from its end, so the highest depth comes first.
        final ReverseListIterator iter = new ReverseListIterator(v);
        return (filterMask & 0x7c) == 0? iter : new FeatureFilter(g, iter, filterMask, false);
    }


    private ArrayList collectNodes(
    final app.linked.Graph graph, final int mask)
    {
        // Bits 0x51 select nodes and bits 0x2e select edges; one mask may select both.
        return collectNodes(graph,
            (mask & 0x51) != 0,
            (mask & 0x2e) != 0);
    }


    private ArrayList collectNodes(
    final app.linked.Graph g,
    final boolean collectNodes,
    final boolean collectEdges)
    {
        ArrayList v;
        // Every loop here stops at once while DiagramNode.debugFlag is set, and the returned list
        // is then empty.
        final boolean tree = DiagramNode.debugFlag;

        // 1) Collect the nodes and edges of the graph.
        final ArrayList all = new ArrayList(Math.min(250, g.nodeCount() + g.edgeCount()));

        // Edges come before the nodes when ordered, after them otherwise.
        if(collectEdges && ordered) {
            for(app.linked.EdgeCursor j = g.edgeCursor(); j.valid() && !tree; j.next()) {
                all.add( j.edge());
            }
        }

        if(collectNodes) {
            final app.tree.GraphEditorHelper helper = app.tree.GraphEditorHelper.of(g);

            if(helper != null) {
                // With an editor helper, nodes come from the hierarchy under its root instead of
                // the node cursor.
                helper.visitNodes(helper.rootOf(g), new NodeCollector(this, all));
            }
            else {
                for(app.linked.NodeCursor j = g.nodeCursor(); j.valid() && !tree; j.next()) {
                    all.add(j.node());
                }
            }
        }

        if(collectEdges && !ordered) {
            for(app.linked.EdgeCursor j = g.edgeCursor(); j.valid() && !tree; j.next()) {
                all.add(j.edge());
            }
        }

        // 2) Allocate the ArrayList that is returned to the caller.
        v = new ArrayList(all.size());

        // If g is not also an app.layout3 Graph, no depth can be found, and the empty list is
        // returned even when elements were collected.
        if(all.isEmpty() || !(g instanceof Graph)) {
            return v;
        }

        // 3) Organize the collection by depth.
        final ArrayList[] byDepth = bucketByDepth(all, (Graph)g);

        // 4) Fill and return the ArrayList.
        for(int j = 0; j < byDepth.length && !tree; j++) {
            final ArrayList partial = byDepth[j];
            
            if(partial != null) {
                for(int k = 0, s = partial.size(); k < s; k++) {
                    v.add(partial.get(k));
                }
            }
        }

        return v;
    }


    /**
    * Groups the nodes and edges into lists indexed by their depth.
    */
    private ArrayList[] bucketByDepth(final ArrayList v, final Graph g)
    {
        int depth;
        // Starts with room for depths 0 to 9.
        ArrayList[] v2 = new ArrayList[10];
        final boolean tree = DiagramNode.debugFlag;
        int max = 0;

        for(int i = 0, s = v.size(); i < s && !tree; i++) {
            final Object obj = v.get(i);
            final boolean isNode = obj instanceof Node3;

            if(isNode) {
                depth = depthFinder.depthOf(g, (Node3)obj);

                if(tree) {
                    depth = depthFinder.depthOf(g, (Edge)obj);
                }
            }
            else {
                depth = depthFinder.depthOf(g, (Edge)obj);
            }

            max = Math.max(depth, max);

            // Grows to depth + 5 slots, e.g. depth 12 with 10 slots gives 17.
            if(depth >= v2.length) {
                final ArrayList[] v3 = new ArrayList[depth + 5];
                System.arraycopy(v2, 0, v3, 0, v2.length);
                v2 = v3;
            }

            if(v2[depth] == null) {
                v2[depth] = new ArrayList(64);
            }

            v2[depth].add(obj);
        }

        // Trims unused top slots, e.g. a highest depth of 3 in 10 slots leaves 4.
        if(max < v2.length - 1) {
            final ArrayList[] v3 = new ArrayList[max + 1];
            System.arraycopy(v2, 0, v3, 0, max + 1);
            v2 = v3;
        }

        return v2;
    }
}
