/*
 * Resumable task that collects the nodes of a list backward, keeping its position in index across
 * runs.
 */
package app.layout3;

import app.linked.Node3;

import java.util.ArrayList;

final class NodeListTask implements Task
{
    private int index;
    private final ArrayList nodes;
    private final NodeSearch search;


    NodeListTask(final NodeSearch search, final ArrayList list) // package visible
    {
        this.search = search;
        nodes = list;
    }


    public boolean run()
    {
        final int size = nodes.size();

        for(final boolean tree = DiagramNode.debugFlag; index < size && search.buffer.isEmpty() && !tree; index++) {
            final Node3 node = (Node3)nodes.get(index);
            search.collectNodeBackward(node);
        }

        // Same as index >= size; an empty list completes on the first run.
        return index > size - 1;
    }
}
