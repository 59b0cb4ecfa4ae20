/*
 * Toolbar action that, when triggered, asks the group table it was built with to open its group
 * objects; it keeps no other state.
 */
package com.zendeno.frontend.k.c.b.b.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.k.c.b.groups.InspectionGroupTable;

import java.awt.event.ActionEvent;

public class DelegatingAction extends ToolbarAction
{
    private InspectionGroupTable groupTable;

    public DelegatingAction(InspectionGroupTable groupTable)
    {
        this.groupTable = groupTable;
    }


    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        groupTable.openGroupObjects();
    }
}
