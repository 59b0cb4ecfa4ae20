/*
 * Feeds nodes into the selection buffer from a source iterator, using collectNode when ordered and
 * collectNodeBackward otherwise.
 */
package app.layout3;

import app.tree.GraphEditorHelper;
import app.linked.Node3;
import app.util.NodeOrder;

import java.util.Iterator;

final class ForwardListIterator extends SelectionIterator
{
    private final Iterator source;
    private final boolean ordered;

    /**
     * With a helper, the source is the root's successors when flag is true and its predecessors
     * otherwise.
     */
    ForwardListIterator(final Graph graph, final GraphEditorHelper helper, final int mask, final boolean flag)
    {
        this(graph, flag? helper.successors(helper.rootOf(graph)) : helper.predecessors(helper.rootOf(graph)), mask, flag);
    }

    /**
     * Without a helper, all graph nodes are taken in NodeOrder's forward or backward order.
     */
    ForwardListIterator(final Graph graph, final int mask, final boolean flag)
    {
        this(graph, flag? NodeOrder.forward(graph.nodeCursor()) : NodeOrder.backward(graph.nodeCursor()), mask, flag);
    }


    private ForwardListIterator(final Graph graph, final Iterator source, final int mask, final boolean flag)
    {
        super(graph, mask);
        this.source = source;
        ordered = flag;
    }


    void fillBuffer()
    {
        // Stops once the buffer is non-empty; the source keeps its position for the next fill.
        for(final boolean tree = DiagramNode.debugFlag; buffer.isEmpty() && source.hasNext() && !tree; ) {
            final Node3 node = (Node3)source.next();

            if(ordered) {
                collectNode(node);
            }
            else {
                collectNodeBackward(node);
            }
        }
    }
}
