package com.zendeno.frontend.classtable;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;
import com.zendeno.frontend.heapwalker2.ClassTableView;
import com.zendeno.frontend.heapwalker2.ClassesView;

/**
 * Toolbar for the class table of an object set: the base buttons, then the grouping and retained
 * size toggles, then the source and bytecode actions.
 */
public class ObjectSetToolbar extends BaseTableView {
    private ClassTableView tableView;

    public ObjectSetToolbar(ClassTableView tableView) {
        super(tableView);
        this.tableView = tableView;
        // Called last, so that tableView is already set when addButtons runs.
        setupToolbar();
    }

    @Override
    protected void addButtons(MenuBuilder toolBar) {
        super.addButtons(toolBar);
        ClassesView classesView = tableView.getClassesView();
        toolBar.addAction(classesView.getGroupingAction(), MenuBuilder.SEPARATOR_PRIORITY);
        toolBar.addAction(classesView.getClassLoaderGroupingAction(), MenuBuilder.SEPARATOR_PRIORITY);
        toolBar.addAction(classesView.getRetainedSizesAction(), MenuBuilder.SEPARATOR_PRIORITY);
        // The separator takes the same priority as the three toggles before it, so it is placed
        // together with them.
        toolBar.addSeparator(MenuBuilder.SEPARATOR_PRIORITY);

        SourceAction sourceAction = tableView.getSourceAction();
        BytecodeAction bytecodeAction = tableView.getBytecodeAction();
        toolBar.addAction(sourceAction, MenuBuilder.HISTORY_PRIORITY);
        toolBar.addAction(bytecodeAction, MenuBuilder.HISTORY_PRIORITY);
        toolBar.addSeparator(MenuBuilder.HISTORY_PRIORITY);

    }
}
