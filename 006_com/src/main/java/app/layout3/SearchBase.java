/*
 * Base of the task-driven searches: resetBuffer creates a new buffer, task stack and visited set
 * and calls push to seed a start task; fillBuffer then drives the stack.
 */
package app.layout3;

import app.tree.GraphEditorHelper;

import java.util.ArrayList;
import java.util.BitSet;

abstract class SearchBase extends SelectionIterator
{
    final GraphEditorHelper helper;
    BitSet visited;
    ArrayList tasks;


    SearchBase(final Graph graph, final GraphEditorHelper helper, final int mask) // package visible
    {
        super(graph, mask);
        this.helper = helper;
    }


    void resetBuffer()
    {
        buffer = new ArrayList();
        tasks = new ArrayList();
        visited = new BitSet(graph.nodeCapacity());
        push();
    }


    /** Runs the topmost task until the buffer is filled or no task is left. */
    void fillBuffer()
    {
        for(final boolean tree = DiagramNode.debugFlag; buffer.isEmpty() && !tasks.isEmpty() && !tree; ) {
            final int i = tasks.size() - 1;
            final Task t = (Task)tasks.get(i);

            // i was taken before running, so a task that pushed others above itself is still the
            // one removed.
            if(t.run()) {
                tasks.remove(i);
            }
        }
    }


    abstract void push();
}
