/*
 * Single-step task that marks a node visited and collects it backward; run always returns true, so
 * it never stays on the stack.
 */
package app.layout3;

import app.linked.Node3;

final class ForwardVisitTask implements Task
{
    private final Node3 node;
    private final ForwardSearch search;


    ForwardVisitTask(final ForwardSearch search, final Node3 node) // package visible
    {
        this.search = search;
        this.node = node;
    }


    public boolean run()
    {
        search.visited.set(node.index());
        search.collectNodeBackward(node);
        return true;
    }
}
