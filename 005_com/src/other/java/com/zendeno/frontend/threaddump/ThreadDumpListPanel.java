/*
 * Lists captured thread dumps, inserting new ones at the top, with multiple selection where
 * deselecting cannot remove the last selected entry. Each selection change passes the lead entry
 * to the ThreadDumpController. The popup menu and key bindings expose a copy action and a diff
 * action. compareSelected takes exactly two selected dumps, fetches their text and time headers
 * from the controller, and asks the controller to show the diff.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.actions.RemoveAction;
import com.welneria.framework.gui.list.SelectorList;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.ItemRenderer;
import com.welneria.framework.gui.quicksearch.StyledItemRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.k.j.actions.CopyThreadDumpsAction;
import com.zendeno.frontend.k.j.actions.ShowThreadDumpDiffAction;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

public class ThreadDumpListPanel extends SelectorList<ThreadStack> {
    public static final String THREAD_DUMPS = "threadDumps";
    /**
     * A fixed small preferred size keeps the list from asking for space based on its content, so
     * the surrounding layout decides its size.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(10, 10);
    /**
     * The copy action, created in createActions; updateActionStates enables it only while at least
     * one entry is selected.
     */
    private CopyThreadDumpsAction listActions;
    /**
     * The diff action; this panel never changes its enabled state.
     */
    private ShowThreadDumpDiffAction exportOptions;
    private ThreadDumpController controller;

    public ThreadDumpListPanel(ThreadDumpController controller) {
        super(controller);
        this.controller = controller;
    }

    public void onAddThreadDump() {
        controller.takeThreadDump();
    }

    /**
     * Each dump is inserted at index 0, so the given entries end up in reverse order above the old
     * ones. With bl set, or when there was no lead entry (n is -1), the top entry is selected.
     * Otherwise the old lead entry is reselected at its shifted index: a lead of 2 plus three new
     * dumps selects index 5.
     */
    public void addThreadDumps(List<ThreadStack> list, boolean bl) {
        int n = getLeadIndex();
        for (ThreadStack threadStack : list) {
            this.insertItem(threadStack, 0);
        }
        if (bl) {
            this.setIndexSelected(0, true);
        } else if (n >= 0) {
            this.setIndexSelected(n + list.size(), true);
        } else {
            this.setIndexSelected(0, true);
        }
    }

    public List<ThreadStack> getSelectedThreadDumps() {
        ArrayList<ThreadStack> arrayList = new ArrayList<>();
        List<ThreadStack> itemList = this.getItemList();
        // Results follow the order of getSelectedIndices2, which decides which dump
        // compareSelected treats as the from side.
        for (int n : this.getSelectedIndices2()) {
            arrayList.add(itemList.get(n));
        }
        return arrayList;
    }

    public ShowThreadDumpDiffAction getExportOptions() {
        return exportOptions;
    }

    @Override
    protected void createActions() {
        super.createActions();
        this.listActions = new CopyThreadDumpsAction(this);
        this.exportOptions = new ShowThreadDumpDiffAction(this);
    }

    @Override
    protected void createListPanel() {
        super.createListPanel();
        this.setSelectionModel(new DefaultListSelectionModel() {
            {
                // Mode 2 is multiple-interval selection, so any set of rows can be selected.
                this.setSelectionMode(2);
            }

            // The last remaining selection cannot be removed
            @Override
            public void removeSelectionInterval(int x, int x1) {
                // When zero or one index is selected, the removal is ignored entirely.
                if (this.getSelectedIndices().length > 1) {
                    super.removeSelectionInterval(x, x1);
                }
            }
        });
    }

    @Override
    protected String getListName() {
        return THREAD_DUMPS;
    }

    @Override
    protected void addPopupMenuItems(MenuBuilder menuBuilder) {
        super.addPopupMenuItems(menuBuilder);
        menuBuilder.addAction(this.listActions, MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addAction(this.exportOptions, MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected void bindActions() {
        super.bindActions();
        KeyBindings.registerAction(0, this.getListComponent(), this.listActions);
        KeyBindings.registerAction(0, this.getListComponent(), this.exportOptions);
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        this.listActions.setEnabled(this.getSelectedIndices2().length > 0);
    }

    @Override
    protected ItemRenderer createCellRenderer() {
        return new ThreadDumpRenderer();
    }

    @Override
    protected boolean hasAddAction() {
        return false;
    }

    @Override
    protected boolean hasMoveActions() {
        return false;
    }

    @Override
    protected String getEditActionDescription() {
        return ThreadDumpMessages.getString("edit.thread.dump.description");
    }

    @Override
    protected String getAddActionText() {
        return ThreadDumpMessages.getString("add.thread.dump.action");
    }

    @Override
    protected String getAddActionDescription() {
        return ThreadDumpMessages.getString("add.thread.dump.description");
    }

    @Override
    protected String getDeleteItemsText(int n) {
        // The selected count is passed as the single argument of the alert message.
        return ThreadDumpMessages.format("delete.thread.dumps.alert", (Object) n);
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected RemoveAction getDeleteAction() {
        RemoveAction removeAction = super.getDeleteAction();
        return removeAction;
    }

    protected CopyThreadDumpsAction getListActions() {
        return this.listActions;
    }

    @Override
    public Dimension getPreferredSize() {
        return PREFERRED_SIZE;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        super.valueChanged(listSelectionEvent);
        ThreadStack threadStack;
        // The lead index is clamped to the last item, so a lead of 5 with three items maps to
        // index 2. An empty list or no lead (-1) passes null to the controller.
        int n = this.getLeadIndex();
        threadStack = null;
        List<ThreadStack> list = this.getItemList();
        if ((n = Math.min(list.size() - 1, n)) >= 0) {
            threadStack = list.get(n);
        }
        this.controller.setSelectedThreadDump(threadStack);
    }

    public void compareSelected() {
        List<ThreadStack> list = this.getSelectedThreadDumps();
        // Any count other than two shows an alert and compares nothing.
        if (list.size() != 2) {
            DialogUtil.showMessage(this, ThreadDumpMessages.getString("select.two.thread.dumps.for.comparison.alert"), null, 2);
            return;
        }
        // The first returned dump becomes the from side of the diff and the second the to side,
        // each titled with its formatted time.
        ThreadStack threadStack = list.get(0);
        ThreadStack threadStack2 = list.get(1);
        String string = this.controller.getThreadDumpText(threadStack);
        String string2 = this.controller.getThreadDumpText(threadStack2);
        String string3 = this.getTimeHeader(threadStack);
        String string4 = this.getTimeHeader(threadStack2);
        this.controller.showDiff(string3, string, string4, string2);
    }

    private String getTimeHeader(ThreadStack threadStack) {
        return ThreadDumpMessages.format("at.0.time.header.label", new Object[]{this.controller.formatTime(threadStack)});
    }

    private class ThreadDumpRenderer extends StyledItemRenderer {
        private ThreadDumpRenderer() {
        }

        @Override
        protected void customizeStyledLabel(JList list, Object object, int n, boolean bl, boolean bl2) {
            // Style ranges are cleared first because the renderer component is reused for every
            // cell.
            this.clearStyleRanges();
            ThreadStack threadStack = (ThreadStack) object;
            StringBuilder stringBuilder = new StringBuilder();
            // The label shows getThreadId() minus the timeline start time as a duration at
            // microsecond resolution; the selection and focus flags do not change it.
            stringBuilder.append(FrontendMessages.getMessage("at.0.time.label", new Object[]{DurationFormat.formatDuration(threadStack.getThreadId() - ThreadDumpListPanel.this.controller.getProfilerSession().getDataModel().getTimeline().getStartTime(), true, DurationFormat.Resolution.MICROSECONDS)}));
            StyledLabelBuilder.setStyledText(this, stringBuilder.toString());
        }
    }

}
