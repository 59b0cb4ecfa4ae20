/*
 * Table view of class details. Its context menu combines the classes view's default and extra
 * actions with the context's summary and detail action sets. The context is kept in a field so
 * buildMenu can reach the classes view and the action sets later.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.ui.common.table.TableViewBase;
import com.zendeno.frontend.ui.common.table.actions.DetailActions;
import com.zendeno.frontend.ui.common.table.actions.SummaryActions;
import com.zendeno.frontend.heap.views.ClassesView;

public class ClassDetailsView extends TableViewBase
{
    private ClassesView.Context context;

    public ClassDetailsView(ClassesView.Context context)
    {
        // The context is assigned before setup() runs, so it is already set for anything setup
        // triggers.
        super(context);
        this.context = context;
        setup();
    }

    @Override
    protected void buildMenu(com.sylanex.ui.widgets.menu.MenuBuilder menuBuilder)
    {
        // Inherited entries come first. The primary group then gets the view's default and extra
        // actions, and the secondary group gets the summary and detail actions; each group ends
        // with a separator.
        super.buildMenu(menuBuilder);
        ClassesView view = context.getView();
        menuBuilder.add(view.getDefaultAction(), com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_PRIMARY);
        menuBuilder.add(view.getExtraAction(), com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_PRIMARY);
        menuBuilder.addSeparator(com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_PRIMARY);

        SummaryActions summaryActions = context.getSummaryActions();
        DetailActions detailActions = context.getDetailActions();
        menuBuilder.add(summaryActions, com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_SECONDARY);
        menuBuilder.add(detailActions, com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_SECONDARY);
        menuBuilder.addSeparator(com.sylanex.ui.widgets.menu.MenuBuilder.GROUP_SECONDARY);
    }
}
