/*
 * Toolbar action that resets the flame graph root by calling resetRoot on the graph given to the
 * constructor. It sets localized name, tooltip and toolbar text, and it starts hidden and
 * disabled.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.FlameGraph;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ResetRootAction extends ToolbarAction
{
    private FlameGraph<?> graph;

    public ResetRootAction(FlameGraph<?> graph)
    {
        this.graph = graph;
        setActionName(Messages.getString("reset.root.action"));
        Icons.RESET_ROOT.bind(this);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("reset.flame.graph.root.description"));
        setToolbarText(Messages.getString("reset.root.toolbar"));
        setButtonVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        graph.resetRoot();
    }

    /**
     * The enabled state always follows visibility, so the action can fire only while its button is
     * shown.
     */
    @Override
    public void setButtonVisible(boolean val)
    {
        super.setButtonVisible(val);
        setEnabled(val);
    }
}
