/*
 * Context menu for the object-groups table. Whenever the table has a group name, it adds the
 * table's select-group action and a separator to the default group after the inherited items.
 */
package com.zendeno.frontend.heap.groups;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.TableView;

public class GroupTableMenu extends ContextMenuBuilder {

    public GroupTableMenu(ObjectGroupsTable table) {
        super(table);
        initMenu();
    }

    protected ObjectGroupsTable checkInitialized() {
        return (ObjectGroupsTable) super.buildItems();
    }

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        super.addMenuItems(menuBuilder);
        // The group name is checked each time the items are built, so the entry follows the latest
        // data set; ObjectGroupsTable.showDataSet refreshes the popup for this.
        if (checkInitialized().isGroupNamed()) {
            menuBuilder.addAction(checkInitialized().getSelectGroupAction(), MenuBuilder.DEFAULT_GROUP);
            menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
        }
    }

    @Override
    protected TableView buildItems() {
        return checkInitialized();
    }



}
