/*
 * Thread list for a thread dump view that allows multi-selection and keeps its copy and difference
 * actions enabled to match the current selection, offering both through focused key bindings and
 * the popup menu.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SelectableList;
import com.welneria.framework.gui.menu.MenuLayoutBuilder;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.threads.actions.CopyThreadsAction;
import com.zendeno.frontend.threads.actions.ShowThreadDifferenceAction;

public class ThreadList extends SelectableList<Object> {
    public static final String NAME = "threads";
    private CopyThreadsAction threadAction;
    private ShowThreadDifferenceAction multiThreadAction;

    /**
     * Both actions act on the owning panel; their keys work only while this list has focus.
     */
    public ThreadList(ThreadsPanel panel) {
        setName(NAME);

        threadAction = new CopyThreadsAction(panel);
        multiThreadAction = new ShowThreadDifferenceAction(panel);
        KeyBindings.bindAction(WHEN_FOCUSED, this, threadAction);
        KeyBindings.bindAction(WHEN_FOCUSED, this, multiThreadAction);
    }

    @Override
    protected void fireSelectionValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
        super.fireSelectionValueChanged(firstIndex, lastIndex, isAdjusting);

        // Copying needs the lead selection to be a ThreadInfo2 row rather than a group row; the
        // difference action needs at least two selected rows of any kind.
        threadAction.setEnabled(getSelectedValue() instanceof ThreadInfo2);
        multiThreadAction.setEnabled(getSelectedValuesList().size() > 1);
    }

    @Override
    protected void addPopupItems(MenuLayoutBuilder builder) {
        builder.add(threadAction, MenuLayoutBuilder.PRIORITY_NORMAL + 10);
        builder.add(multiThreadAction, MenuLayoutBuilder.PRIORITY_NORMAL + 10);
    }

    @Override
    protected boolean isMultiSelectable() {
        return true;
    }
}
