/*
 * Lists a session's thread dumps in a multi-select list whose selection drives the owning
 * ThreadsPanel. On each selection change, valueChanged passes the dump at the selected index to
 * the controller for display. The toolbar copy and difference actions work on getSelectedDumps.
 * addDumps puts incoming dumps at the top and shifts the selection so it stays on the same dump.
 * compareSelected needs exactly two selected dumps; it builds a header and text for each and asks
 * the controller to show their diff.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.actions.ActionRegistry;
import com.welneria.framework.gui.editors.base.EditorOptions;
import com.welneria.framework.gui.editors.list.EditableListPanel;
import com.welneria.framework.gui.renderers.ListRenderer;
import com.welneria.framework.gui.renderers.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.events.ThreadDump;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.display.base.DurationFormat;
import com.zendeno.frontend.threads.actions.CopyThreadDumpsAction;
import com.zendeno.frontend.threads.actions.ShowThreadDumpDifferenceAction;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public class ThreadDumpListPanel extends EditableListPanel<ThreadDump> {
    public static final String THREAD_DUMPS = "threadDumps";
    /**
     * getPreferredSize returns this tiny size, so the enclosing layout rather than the list
     * contents decides how large the panel becomes.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(10, 10);

    private CopyThreadDumpsAction copyAction;
    private ShowThreadDumpDifferenceAction differenceAction;
    private ThreadsPanel controller;

    public ThreadDumpListPanel(ThreadsPanel controller) {
        super(controller);
        this.controller = controller;
    }


    public void addThreadDump() {
        // The list itself is not changed here; the controller is only asked to take a dump.
        controller.requestThreadDump();
    }

    public void addDumps(List<ThreadDump> newDumps, boolean showInBackground) {
        // The index is captured before inserting, because each insert at index 0 shifts the
        // existing rows down by one.
        int selectedIndex = getSelectedIndex();
        for (ThreadDump threadDump : newDumps) {
            // Each dump goes to the top, so the last element of newDumps ends up first: adding [A,
            // B] to [X] gives [B, A, X].
            insertElement(threadDump, 0);
        }
        if (showInBackground) {
            // The top row, which holds the last inserted dump, is selected.
            selectIndex(0, true);
        } else {
            if (selectedIndex >= 0) {
                // This keeps the previously selected dump selected: if row 2 was selected and
                // three dumps were added, that dump is now at row 5.
                selectIndex(selectedIndex + newDumps.size(), true);
            } else {
                selectIndex(0, true);
            }
        }
    }

    public List<ThreadDump> getSelectedDumps() {
        List<ThreadDump> selectedDumps = new ArrayList<ThreadDump>();
        List<ThreadDump> allDumps = getElements();
        // The result follows the order returned by getSelectedIndices.
        int[] indices = getSelectedIndices();
        for (int index : indices) {
            selectedDumps.add(allDumps.get(index));
        }
        return selectedDumps;
    }

    public ShowThreadDumpDifferenceAction getDifferenceAction() {
        return differenceAction;
    }

    @Override
    protected void createActions() {
        super.createActions();
        copyAction = new CopyThreadDumpsAction(this);
        differenceAction = new ShowThreadDumpDifferenceAction(this);
    }

    @Override
    protected void initList() {
        super.initList();
        setListSelectionModel(new DefaultListSelectionModel() {
            {
                setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }

            // Deselecting is only allowed while more than one dump is selected
            @Override
            public void removeSelectionInterval(int index0, int index1) {
                // A removal is ignored when one or no row is selected, so the last remaining
                // selection cannot be cleared this way.
                if (ThreadDumpListPanel.this.getSelectedIndices().length > 1) {
                    super.removeSelectionInterval(index0, index1);
                }
            }
        });
    }

    @Override
    protected String getIdentifier() {
        return THREAD_DUMPS;
    }

    @Override
    protected void registerActions(ActionRegistry registry) {
        super.registerActions(registry);
        registry.addAction(copyAction, ActionRegistry.TOOLBAR);
        registry.addAction(differenceAction, ActionRegistry.TOOLBAR);
    }

    @Override
    protected void bindKeys() {
        super.bindKeys();
        KeyBindings.bindAction(0, getListComponent(), copyAction);
        KeyBindings.bindAction(0, getListComponent(), differenceAction);
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        // Copy is enabled only while at least one dump is selected.
        copyAction.setEnabled(getSelectedIndices().length > 0);
    }

    @Override
    protected ListRenderer createCellRenderer() {
        return new ThreadDumpCellRenderer();
    }

    @Override
    protected boolean isEditEnabled() {
        return false;
    }

    @Override
    protected boolean isMoveEnabled() {
        return false;
    }

    @Override
    protected String getEditDescription() {
        return FrontendMessages.getMessage("edit.thread.dump.description");
    }

    @Override
    protected String getAddActionName() {
        return FrontendMessages.getMessage("add.thread.dump.action");
    }

    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.thread.dump.description");
    }

    @Override
    protected String getDeleteAlert(int nr) {
        return FrontendMessages.getMessage("delete.thread.dumps.alert", nr);
    }

    @Override
    protected boolean isCopyEnabled() {
        return false;
    }

    @Override
    protected EditorOptions getEditorOptions() {
        return super.getEditorOptions();
    }

    protected CopyThreadDumpsAction getCopyAction() {
        return copyAction;
    }

    @Override
    public Dimension getPreferredSize() {
        return PREFERRED_SIZE;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        int index = getSelectedIndex();
        ThreadDump threadDump = null;
        List<ThreadDump> allDumps = getElements();
        // Clamps the index to the last element. On an empty list, or with no selection, the index
        // is -1, so null is passed to showThreadDump.
        index = Math.min(allDumps.size() - 1, index);
        if (index >= 0) {
            threadDump = allDumps.get(index);
        }
        this.controller.showThreadDump(threadDump);
    }

    private class ThreadDumpCellRenderer extends StyledListRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Style ranges are cleared first because the same renderer instance draws every row.
            clearStyleRanges();
            ThreadDump threadDump = (ThreadDump) value;
            StringBuilder text = new StringBuilder();
            // The label shows the dump's time relative to the start of the session timeline, to
            // microsecond resolution. StyledLabelBuilder then parses the formatted message as
            // styled text.
            text.append(FrontendMessages.getBoldArgumentsFormat("at.0.time.label", new Object[] {
                    DurationFormat.formatDuration(threadDump.getTimestamp() - controller.getViewContext().getSession().getTimeline().getStartTime(), true, DurationFormat.Resolution.MICROSECONDS)
            }));
            StyledLabelBuilder.setStyledText(this, text.toString());
        }
    }

    public void compareSelected() {
        List<ThreadDump> selected = getSelectedDumps();
        // Any other count, including zero or three, only shows an alert and nothing is compared.
        if (selected.size() != 2) {
            FrontendUi.showMessage(this, FrontendMessages.getMessage("select.two.thread.dumps.for.comparison.alert"), null, JOptionPane.OK_CANCEL_OPTION);
        } else {
            // The order of the selected dumps decides which one is the from side and which is the
            // to side of the diff.
            ThreadDump threadDumpA = selected.get(0);
            ThreadDump threadDumpB = selected.get(1);
            String textA = this.controller.getThreadDumpText(threadDumpA);
            String textB = this.controller.getThreadDumpText(threadDumpB);
            String headerA = formatHeader(threadDumpA);
            String headerB = formatHeader(threadDumpB);

            this.controller.showDiff(headerA, textA, headerB, textB);
        }
    }

    private String formatHeader(ThreadDump threadDumpA) {
        // The header wraps the controller's time text for the dump in the at.0.time.header.label
        // message.
        return FrontendMessages.getMessage("at.0.time.header.label", this.controller.getTimeText(threadDumpA));
    }
}
