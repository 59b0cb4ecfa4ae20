/*
 * Selection action that removes the colorization of the chosen entry. The constructor sets its
 * localized name, icon and tooltip; the inherited actionPerformed runs performAction only when a
 * selection is set, and performAction passes the entry to the graph's removeColorization.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flamegraph.FlameGraph;
import com.welneria.framework.gui.flamegraph.FlameNode;

import javax.swing.Action;

public class RemoveColorizationAction<F extends FlameNode> extends SelectionAction<F>
{
    public RemoveColorizationAction(FlameGraph<F> flameGraph)
    {
        super(flameGraph);
        setActionName(Messages.getString("remove.colorization.action"));
        putValue(Action.SMALL_ICON, Icons.REMOVE_COLORIZATION);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("remove.colorization.description"));
    }

    @Override
    protected void performAction(FlameGraph.Entry<F> entry)
    {
        createToggleButtonBase().removeColorization(entry);
    }
}
