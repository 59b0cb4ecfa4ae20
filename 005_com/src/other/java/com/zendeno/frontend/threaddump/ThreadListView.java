/*
 * Multi-select list of thread groups and threads for the dump view. Its popup menu and key
 * bindings offer copying and comparing threads through the controller, and each selection change
 * updates which of the two actions is enabled.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.PopupMenuList;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.k.j.actions.CopyThreadsAction;
import com.zendeno.frontend.k.j.actions.ShowThreadDiffAction;

public class ThreadListView extends PopupMenuList<Object> {

    public static final String THREADS_COMPONENT_NAME = "threads";

    private CopyThreadsAction stackAction;
    private ShowThreadDiffAction compareAction;

    public ThreadListView(ThreadDumpController controller) {
        setName(THREADS_COMPONENT_NAME);
        stackAction = new CopyThreadsAction(controller);
        compareAction = new ShowThreadDiffAction(controller);
        KeyBindings.bind(0, this, stackAction);
        KeyBindings.bind(0, this, compareAction);
    }

    /**
     * Copy needs the first selected item to be a thread, though other selected items may be
     * groups. Compare is enabled for any two or more items, and the controller then rejects
     * anything but exactly two threads.
     */
    @Override
    protected void fireSelectionValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
        super.fireSelectionValueChanged(firstIndex, lastIndex, isAdjusting);
        stackAction.setEnabled(getSelectedValue() instanceof ThreadRecord);
        compareAction.setEnabled(getSelectedValuesList().size() > 1);
    }

    @Override
    protected void populateMenu(MenuBuilder builder) {
        builder.addAction(stackAction, MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(compareAction, MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected boolean isMultiSelectEnabled() {
        return true;
    }
}
