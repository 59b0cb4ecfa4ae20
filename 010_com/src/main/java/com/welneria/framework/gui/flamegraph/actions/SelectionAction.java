/*
 * Base for toolbar actions that act on a flame graph entry chosen in advance through setSelection.
 * actionPerformed is final: it reads the stored selection and calls the subclass's performAction
 * only when one is set, so events with no selection do nothing.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.FlameGraph;
import com.welneria.framework.gui.flamegraph.FlameNode;

import java.awt.event.ActionEvent;

public abstract class SelectionAction<F extends FlameNode> extends ToolbarAction
{

    private FlameGraph<F> graph;
    private FlameGraph.Entry<F> selection;

    public SelectionAction(FlameGraph<F> graph)
    {
        this.graph = graph;
    }

    protected abstract void performAction(FlameGraph.Entry<F> entry);

    public void setSelection(FlameGraph.Entry<F> entry)
    {
        this.selection = entry;
    }

    protected FlameGraph.Entry<F> getSelection()
    {
        return selection;
    }

    /**
     * Returns the graph passed to the constructor; subclasses call their graph operation on it.
     */
    protected FlameGraph<F> createToggleButtonBase()
    {
        return graph;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        FlameGraph.Entry<F> entry = getSelection();
        if (entry != null) performAction(entry);
    }
}
