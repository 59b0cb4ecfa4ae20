/*
 * Toolbar action for the inspections view that sets its name, description and icon; it inherits
 * ViewAction's page choice, so its command is always inspections.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.Action;
import javax.swing.Icon;

public class InspectionsViewAction extends ViewAction
{
    private static final Icon icon = DialogUtil.loadIcon("heap_inspections_16.png");

    public InspectionsViewAction(ProfileView panel)
    {
        super(panel, "inspections");
        setActionName(HeapWalkerMessages.getString("inspections.view.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("inspections.view.description"));
        putValue(Action.SMALL_ICON, icon);
    }

}
