/*
 * Toolbar action that returns the flame graph to its previous root by calling previousRoot on the
 * graph given to the constructor. It starts hidden and disabled, and it sets localized name,
 * tooltip and toolbar text.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.FlameGraph;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class PreviousRootAction extends ToolbarAction
{
    private FlameGraph<?> graph;

    public PreviousRootAction(FlameGraph<?> graph)
    {
        this.graph = graph;
        setActionName(Messages.getString("previous.root.action"));
        Icons.PREVIOUS_ROOT.bind(this);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("previous.flame.graph.root.description"));
        setToolbarText(Messages.getString("previous.root.toolbar"));
        setButtonVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        graph.previousRoot();
    }

    /**
     * The enabled state always follows visibility, so a hidden button is also disabled and cannot
     * trigger previousRoot.
     */
    @Override
    public void setButtonVisible(boolean val)
    {
        super.setButtonVisible(val);
        setEnabled(val);
    }
}
