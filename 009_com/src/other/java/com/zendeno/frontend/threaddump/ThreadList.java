/*
 * Thread list of the thread-dumps view, whose entries are plain Objects (groups and threads). It
 * owns a show-stack action and a compare action, registers both as key actions and in its popup
 * menu, and updates their enabled state on each selection change.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.KeyActions;
import com.welneria.framework.gui.PopupList;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.frontend.sections.threads.actions.CompareThreadsAction;
import com.zendeno.frontend.sections.threads.actions.ThreadStackAction;

public class ThreadList extends PopupList<Object> {
    public static final String THREADS_NAME = "threads";

    private ThreadStackAction showStackAction;
    private CompareThreadsAction compareAction;

    public ThreadList(ThreadDumpsView plugin) {
        setName(THREADS_NAME);
        showStackAction = new ThreadStackAction(plugin);
        compareAction = new CompareThreadsAction(plugin);
        KeyActions.register(0, this, showStackAction);
        KeyActions.register(0, this, compareAction);
    }

    @Override
    protected void fireSelectionValueChanged(int first, int last, boolean inAdjusting) {
        super.fireSelectionValueChanged(first, last, inAdjusting);

        // Show-stack needs the first selected entry to be a ThreadSnapshot. Compare needs at least
        // two selected entries of any kind.
        showStackAction.setEnabled(getSelectedValue() instanceof ThreadSnapshot);
        compareAction.setEnabled(getSelectedValuesList().size() > 1);
    }

    @Override
    protected void buildPopupMenu(MenuBuilder b) {
        b.add(showStackAction, MenuBuilder.GROUP_SECONDARY);
        b.add(compareAction, MenuBuilder.GROUP_SECONDARY);
    }

    @Override
    protected boolean isPopupMenuEnabled() {
        return true;
    }
}
