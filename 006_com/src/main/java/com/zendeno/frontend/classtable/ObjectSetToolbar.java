package com.zendeno.frontend.classtable;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.heapwalker2.ClassTableView;

/**
 * Popup menu of the class table of an object set: the base items (sort, filter, export), then the
 * class loader grouping toggle, then the source and bytecode actions.
 */
public class ObjectSetToolbar extends BaseTableView {
    private ClassTableView tableView;

    public ObjectSetToolbar(ClassTableView tableView) {
        super(tableView);
        this.tableView = tableView;
        // Called last, so that tableView is already set when populate runs.
        initialize();
    }

    @Override
    protected void populate(MenuBuilder menu) {
        super.populate(menu);
        menu.addAction(tableView.getClassLoaderGroupingAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(tableView.getReferenceView(), MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(tableView.getReferenceActions(), MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
