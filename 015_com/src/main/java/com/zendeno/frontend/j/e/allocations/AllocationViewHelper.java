/*
 * Table helper for the allocation classes view. getView casts the stored table owner back to
 * AllocationClassesView. buildMenu appends that view's primary and secondary actions after the
 * base entries. It reads the actions from the view each time, so the view's initActions must have
 * created them before a menu is built.
 */
package com.zendeno.frontend.j.e.allocations;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.gui.base.table.TableOwner;
import com.zendeno.frontend.gui.base.table.ViewHelper;
import com.zendeno.frontend.gui.base.table.actions.PrimaryAction;
import com.zendeno.frontend.gui.base.table.actions.SecondaryAction;

public class AllocationViewHelper extends ViewHelper {

    public AllocationViewHelper(AllocationClassesView view) {
        super(view);
        init();
    }

    protected AllocationClassesView getView() {
        return (AllocationClassesView) super.getTableOwner();
    }

    @Override
    protected  TableOwner getTableOwner() {
        return getView();
    }

    @Override
    protected void buildMenu(MenuBuilder menu) {
        super.buildMenu(menu);
        AllocationClassesView view = getView();
        PrimaryAction primaryAction = view.getPrimaryAction();
        SecondaryAction secondaryAction = view.getSecondaryAction();
        menu.add(primaryAction, MenuBuilder.PRIORITY_NORMAL);
        menu.add(secondaryAction, MenuBuilder.PRIORITY_NORMAL);
    }
}
