/*
 * Header for the call tree view that, after the base columns, adds the view's set-as-root and
 * show-all actions to the middle group, followed by a spacer.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.ui.components.ImportContext;

public class CallTreeActions extends CallTreeToolbar
{
    public CallTreeActions(CallTreeView hostView)
    {
        super(hostView);
    }

    protected void fillColumns(ImportContext group)
    {
        super.fillColumns(group);
        // The constructor only accepts a CallTreeView host, so this cast holds.
        CallTreeView view = (CallTreeView) getView();
        group.addActionLast(view.getActions(), ImportContext.GROUP_MID);
        group.addActionLast(view.getStatusPanel(), ImportContext.GROUP_MID);
        group.addSpacerLast(ImportContext.GROUP_MID);
    }
}
