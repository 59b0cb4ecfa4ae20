/*
 * Selection action that makes the chosen entry the new flame graph root. The constructor sets its
 * localized name and tooltip and binds the icon; the inherited actionPerformed passes a non-null
 * selection to the graph's setAsRoot.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flamegraph.FlameGraph;
import com.welneria.framework.gui.flamegraph.FlameNode;

import javax.swing.Action;

public class SetAsRootAction<F extends FlameNode> extends SelectionAction<F>
{
    public SetAsRootAction(FlameGraph<F> flameGraph)
    {
        super(flameGraph);
        setActionName(Messages.getString("set.as.root.action"));
        Icons.SET_AS_ROOT.bind(this);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("set.as.flame.graph.root.description"));
    }

    @Override
    protected void performAction(FlameGraph.Entry<F> entry)
    {
        createToggleButtonBase().setAsRoot(entry);
    }
}
