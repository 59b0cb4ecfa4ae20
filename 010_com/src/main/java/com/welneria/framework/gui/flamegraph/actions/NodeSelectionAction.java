/*
 * Holds a flame graph and a current selection entry for toggle-based actions. Subclasses read both
 * through the protected getters, and setSelection replaces the entry with whatever it is given,
 * including null.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.ToggleSource;
import com.welneria.framework.gui.flamegraph.FlameGraph;
import com.welneria.framework.gui.flamegraph.FlameNode;

public abstract class NodeSelectionAction<F extends FlameNode> extends ToggleSource
{

    private FlameGraph<F> graph;
    private FlameGraph.Entry<F> selection;

    public NodeSelectionAction(FlameGraph<F> graph)
    {
        this.graph = graph;
    }

    public void setSelection(FlameGraph.Entry<F> entry)
    {
        this.selection = entry;
    }

    protected FlameGraph.Entry<F> getSelection()
    {
        return selection;
    }

    protected FlameGraph<F> getGraph()
    {
        return graph;
    }
}
