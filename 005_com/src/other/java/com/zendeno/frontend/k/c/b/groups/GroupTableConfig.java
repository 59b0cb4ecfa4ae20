/*
 * Builds the context menu for the group table. While the table shows a filtered collection,
 * meaning one that carries a group name, it adds the table's select action and a spacer, both at
 * low priority.
 */
package com.zendeno.frontend.k.c.b.groups;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.ui.table.grid.TableContextMenu;

public class GroupTableConfig extends TableContextMenu
{
    public GroupTableConfig(InspectionGroupTable table)
    {
        super(table);
        initialize();
    }
    
    /**
     * The cast holds only when this menu was constructed with an InspectionGroupTable.
     */
    protected InspectionGroupTable getTable()
    {
        return (InspectionGroupTable)super.getTablePanel();
    }

    @Override
    protected void addMenuItems(MenuBuilder builder)
    {
        super.addMenuItems(builder);
        if (getTable().isFiltered()) {
            builder.addAction(getTable().getSelectAction(), MenuBuilder.PRIORITY_LOW);
            builder.addSpacer(MenuBuilder.PRIORITY_LOW);
        }
    }

    @Override
    protected BaseTablePanel getTablePanel()
    {
        return getTable();
    }

}
