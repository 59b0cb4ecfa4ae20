/*
 * Selection action that edits the colorization of the chosen entry. The constructor sets its
 * localized name, icon and tooltip; the inherited actionPerformed runs performAction only when a
 * selection is set, and performAction hands the entry to the graph's editColorization.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flamegraph.FlameGraph;
import com.welneria.framework.gui.flamegraph.FlameNode;

import javax.swing.Action;

public class EditColorizationAction<F extends FlameNode> extends SelectionAction<F>
{
    public EditColorizationAction(FlameGraph<F> flameGraph)
    {
        super(flameGraph);
        setActionName(Messages.getString("edit.colorization.action"));
        putValue(Action.SMALL_ICON, Icons.EDIT_COLORIZATION);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("edit.colorization.selection.description"));
    }

    @Override
    protected void performAction(FlameGraph.Entry<F> entry)
    {
        createToggleButtonBase().editColorization(entry);
    }
}
