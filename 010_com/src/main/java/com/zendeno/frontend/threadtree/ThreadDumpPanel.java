/*
 * Record list panel for stored thread dumps. It supplies the generic list with the ThreadDump
 * record and store classes, the item and data types, and localized texts. It adds a dump action
 * and a compare action to the toolbar, the button panel and the action registry. New dumps are
 * requested as ThreadDumpCommand objects whose virtual-thread flag comes from the ThreadKind mode,
 * which defaults to PLATFORM. Comparison hands exactly two selected dumps to the owning
 * ThreadDumpView.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.ActionRegistry;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.command.Command;
import com.zendeno.core.data.DataType;
import com.zendeno.core.data.commands.ThreadDumpCommand;
import com.zendeno.core.data.store.RecordStore;
import com.zendeno.core.data.store.ThreadDumpStore;
import com.zendeno.core.model.ItemType;
import com.zendeno.core.model.ThreadDump;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.common.RecordListPanel;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.views.threaddump.ThreadDumpView;
import com.zendeno.frontend.views.threaddump.actions.CompareAction;
import com.zendeno.frontend.views.threaddump.actions.DumpAction;

import java.util.List;

import javax.swing.JPanel;

public class ThreadDumpPanel extends RecordListPanel {
    /**
     * Set in createActions. addToolbarActions, registerActions, addButtons and updateActionStates
     * dereference it, so they must run after createActions.
     */
    private DumpAction dumpPanel;
    private CompareAction comparePanel;
    /**
     * Same object as the view passed to super, kept with its ThreadDumpView type so updateView and
     * compareDumps can be called on it.
     */
    private ThreadDumpView owner;

    public ThreadDumpPanel(ThreadDumpView page) {
        super(page);
        this.owner = page;
    }

    public void refreshOwner() {
        owner.updateView();
    }

    public CompareAction getComparePanel() {
        return comparePanel;
    }

    /**
     * Thread kind used for new dumps when no other mode is chosen, returned through
     * getDefaultMode.
     */
    protected ThreadKind defaultKind() {
        return ThreadKind.PLATFORM;
    }

    protected DumpAction getDumpPanel() {
        return dumpPanel;
    }

    public void compareSelected() {
        final List<ThreadDump> selectedNodes = getSelectedRecords();
        // Zero, one, or three or more selected dumps all show the alert and return. The two dumps
        // go to compareDumps in the order that getSelectedRecords lists them.
        if (selectedNodes.size() != 2) {
            DialogUtil.showMessage(this, Messages2.getString("select.two.thread.dumps.for.comparison.alert"), null, 2);
            return;
        }

        owner.compareDumps(selectedNodes.get(0), selectedNodes.get(1));
    }

    @Override
    protected void createActions() {
        // super runs first so the base actions exist before the two extra ones are added.
        super.createActions();
        dumpPanel = new DumpAction(this);
        comparePanel = new CompareAction(this);
    }

    @Override
    protected void addToolbarActions(MenuBuilder menuBuilder) {
        super.addToolbarActions(menuBuilder);
        menuBuilder.addAction(dumpPanel, MenuBuilder.NORMAL);
        menuBuilder.addAction(comparePanel, MenuBuilder.NORMAL);
    }

    @Override
    protected void registerActions() {
        super.registerActions();
        ActionRegistry.register(0, getActionComponent(), dumpPanel);
        ActionRegistry.register(0, getActionComponent(), comparePanel);
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();

        final int selectedNodeCount = getSelectedRows().length;
        // The dump action needs at least one selected row. The compare action is not toggled here,
        // since compareSelected checks for exactly two itself.
        dumpPanel.setEnabled(selectedNodeCount > 0);
    }

    @Override
    protected String getLabelFieldLabel() {
        return Messages2.getString("edit.thread.dump.label.label");
    }

    @Override
    protected Class<ThreadDump> getRecordClass() {
        return ThreadDump.class;
    }

    @Override
    public String getEditLabelActionName() {
        return Messages2.getString("edit.thread.dump.label.action");
    }

    @Override
    public String getEditLabelDescription() {
        return Messages2.getString("edit.thread.dump.label.description");
    }

    @Override
    protected String getEditDescription() {
        return Messages2.getString("edit.thread.dump.description");
    }

    @Override
    protected String getAddActionName() {
        return Messages2.getString("add.thread.dump.action");
    }

    @Override
    protected String getAddDescription() {
        return Messages2.getString("add.thread.dump.description");
    }

    @Override
    protected String getDeleteAlert(int n) {
        // n is the number of dumps to be deleted, inserted into the localized alert.
        return Messages2.getString("delete.thread.dumps.alert", n);
    }

    @Override
    protected String getRecordsLabel() {
        return Messages2.getString("thread.dumps.label");
    }

    @Override
    protected ItemType getItemType() {
        return ItemType.THREAD_DUMP;
    }

    @Override
    protected DataType getDataType() {
        return DataType.THREAD_DUMP;
    }

    protected Command createRequest(boolean unfiltered, ThreadKind mode) {
        // Only VIRTUAL sets the command's virtual flag; PLATFORM and a null mode both give false.
        return new ThreadDumpCommand(unfiltered, mode == ThreadKind.VIRTUAL);
    }

    @Override
    protected Command createDumpRequest(boolean unfiltered, Object mode) {
        // A mode that is not a ThreadKind throws ClassCastException here; null passes the cast.
        return createRequest(unfiltered, (ThreadKind) mode);
    }

    @Override
    protected Class<? extends RecordStore<ThreadDump>> getStoreClass() {
        return ThreadDumpStore.class;
    }

    @Override
    protected void addButtons(JPanel somePanel) {
        super.addButtons(somePanel);
        // The two buttons follow the base buttons, dump first and compare second.
        somePanel.add(getDumpPanel().createButton(false));
        somePanel.add(getComparePanel().createButton(false));
    }

    @Override
    protected Object getDefaultMode() {
        return defaultKind();
    }
}
