/*
 * Flame graph node action that asks the markers context to open the selected node in a new view.
 * Its label, tooltip and source icon are set once in the constructor, and getActionContext returns
 * the same markers object that getContext casts.
 */
package com.zendeno.frontend.nodeactions;

import com.welneria.framework.gui.nodeaction.NodeActionContext;
import com.welneria.framework.gui.nodeaction.actions.NodeAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.icons.ActionIcons;
import com.zendeno.frontend.flamegraph.FlameGraphMarkers;
import com.zendeno.frontend.flamegraph.FlameNode;

public class ShowSourceAction extends NodeAction<FlameNode>
{
    public ShowSourceAction (FlameGraphMarkers markers)
    {
        super(markers);
        setLabel(FrontendMessages.getMessage("show.source.action"));
        putValue(SHORT_DESCRIPTION, com.zendeno.frontend.base.Messages.getString("show.source.node.description"));
        putValue(SMALL_ICON, ActionIcons.SOURCE);
    }

    protected FlameGraphMarkers getContext ()
    {
        return (FlameGraphMarkers) super.getActionContext();
    }

    @Override
    protected void performAction (NodeActionContext.Selection<FlameNode> selection)
    {
        // Unlike ShowBytecodeAction, which reuses the current view, this passes the node to
        // openNodeInNewView.
        getContext().openNodeInNewView(selection.node);
    }

    @Override
    protected NodeActionContext getActionContext ()
    {
        return getContext();
    }
}
