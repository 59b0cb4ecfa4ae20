/*
 * Selection action that colorizes the chosen entry. The constructor sets its localized name, icon
 * and tooltip; the inherited actionPerformed calls performAction only when a selection is set, and
 * performAction passes the entry to the graph's colorizeSelection.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flamegraph.FlameGraph;
import com.welneria.framework.gui.flamegraph.FlameNode;

import javax.swing.Action;

public class ColorizeSelectionAction<F extends FlameNode> extends SelectionAction<F>
{
    public ColorizeSelectionAction(FlameGraph<F> flameGraph)
    {
        super(flameGraph);
        setActionName(Messages.getString("add.colorization.action"));
        putValue(Action.SMALL_ICON, Icons.COLORIZE_SELECTION);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("add.colorization.selection.description"));
    }

    @Override
    protected void performAction(FlameGraph.Entry<F> entry)
    {
        createToggleButtonBase().colorizeSelection(entry);
    }
}
