/*
 * Toolbar action that, when fired, asks its object groups table to open a named group; the table
 * is fixed at construction.
 */
package com.zendeno.frontend.columns.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heap.groups.ObjectGroupsTable;

import java.awt.event.ActionEvent;

public class RefreshAction extends ToolbarAction
{
    private ObjectGroupsTable target;

    public RefreshAction(ObjectGroupsTable target)
    {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        target.openNamedGroup();
    }
}
