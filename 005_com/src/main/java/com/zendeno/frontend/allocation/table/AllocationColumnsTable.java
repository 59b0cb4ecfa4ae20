/*
 * Supplies the toolbar and menu for the allocation class table, extending TableToolbarSupport with
 * actions taken from the ClassesView controller and its owner. The constructor assigns the
 * controller field before calling buildColumns. populate keeps the inherited entries first, then
 * adds three owner actions at low priority and the source and bytecode actions at medium priority,
 * each group closed by a spacer.
 */
package com.zendeno.frontend.allocation.table;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.common.display.grid.TableToolbarSupport;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;
import com.zendeno.frontend.heapwalker.views.ClassesView;

public class AllocationColumnsTable extends TableToolbarSupport
{
    private ClassesView.ClassesTableController settings;

    public AllocationColumnsTable(ClassesView.ClassesTableController settings)
    {
        super(settings);
        this.settings = settings;
        buildColumns();
    }

    @Override
    protected void populate(MenuBuilder model)
    {
        super.populate(model);
        ClassesView owner = settings.getOwner();
        model.addAction(owner.getInstancesAction(), MenuBuilder.PRIORITY_LOW);
        model.addAction(owner.getSelectedClassesAction(), MenuBuilder.PRIORITY_LOW);
        model.addAction(owner.getRetainedObjectsAction(), MenuBuilder.PRIORITY_LOW);
        model.addSpacer(MenuBuilder.PRIORITY_LOW);

        // These two actions come from the controller itself rather than from the owning view,
        // unlike the three above.
        ShowSourceAction showSourceItem = settings.createRootElement();
        ShowBytecodeAction showBytecodeItem = settings.getClassObjectsAction();

        model.addAction(showSourceItem, MenuBuilder.PRIORITY_MEDIUM);
        model.addAction(showBytecodeItem, MenuBuilder.PRIORITY_MEDIUM);
        model.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }
}
