package app.layout3;

import app.tree.GraphEditorHelper;

import java.util.Iterator;

/**
* Creates iterators over the nodes and edges of a graph. If the graph has a
* {@link GraphEditorHelper}, the nodes can be taken from its hierarchy, and
* with neighbors included a task-driven search over the hierarchy is used.
*/
public class GroupFinder implements ElementIteratorSource
{
    /** Returned when the mask selects neither nodes nor edges. */ 
    private static final Iterator EMPTY = new EmptyIterator();

    /** Set to true to engage delegating mode. */
    private boolean delegatesToSearch = false;

    /** Set to true to take the nodes from the editor hierarchy. */
    private boolean includeSelf = true;

    /** Set to true to search the editor hierarchy. */
    private boolean includeNeighbors = false;


    public boolean isDelegating()
    {
        return delegatesToSearch;
    }


    public void setDelegating(final boolean flag)
    {
        delegatesToSearch = flag;
    }


    public boolean includesSelf()
    {
        return includeSelf;
    }


    public void setIncludeSelf(final boolean flag)
    {
        includeSelf = flag;
    }


    public boolean includesNeighbors()
    {
        return includeNeighbors;
    }


    public void setIncludeNeighbors(boolean flag)
    {
        includeNeighbors = flag;
    }


    public Iterator forwardIterator(final Graph graph, final int type)
    {
        return createIterator(graph, type, true);
    }


    public Iterator reverseIterator(final Graph graph, final int type)
    {
        return createIterator(graph, type, false);
    }


    /**
     * ordered is true for forwardIterator and false for reverseIterator. Despite the names,
     * nodesOnly and edgesOnly can both be set.
     */
    private Iterator createIterator(final Graph graph, final int type, final boolean ordered)
    {
        final boolean nodesOnly = (type & 0x51) != 0;
        final boolean edgesOnly = (type & 0x2e) != 0;
        Iterator iter;
        final GraphEditorHelper helper = GraphEditorHelper.of(graph);

        if (nodesOnly && edgesOnly) {
            // Task-driven search over the editor hierarchy.
            if (helper != null && includeNeighbors) {
                if (delegatesToSearch)
                    return ordered? new BackwardSearch(graph, helper, type) : (Iterator)new ForwardSearch(graph, helper, type);
                else
                    return ordered? new RuleGroup(graph, helper, type) : (Iterator)new NodeSearch(graph, helper, type);
            }


            // Nodes, then edges chained together.
            if (helper != null && includeSelf) {
                iter = new ForwardListIterator(graph, helper, type, ordered);
            }
            else {
                iter = new ForwardListIterator(graph, type, ordered);
            }

            // Nodes come first, then edges. The last argument is true when delegating on a reverse
            // pass or not delegating on a forward pass.
            return new ChainedIterator(iter, new EdgeIterator(graph, type, ordered), delegatesToSearch == !ordered);
        }

        if (nodesOnly) {
            if (helper != null && includeSelf) {
                return new ForwardListIterator(graph, helper, type, ordered);
            }

            return new ForwardListIterator(graph, type, ordered);
        }

        if (edgesOnly) {
            return new EdgeIterator(graph, type, ordered);
        }

        // The same instance is returned on every such call.
        return EMPTY;
    }
}
