/*
 * Lists thread dumps newest-first in a multi-select list and drives the thread dump view.
 * Selection changes report one dump to the controller through selectDump. The compare action turns
 * exactly two selected dumps into text and time-based titles and passes them to the controller's
 * comparison. A custom selection model refuses removals while one or fewer indices are selected.
 * compareAction and dumpActions are created in initComponents and later used by bindActions,
 * addToLayout and updateState.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.list.action.RemoveAction;
import com.welneria.framework.gui.list.pane.ListPane;
import com.welneria.framework.gui.quicksearch.QuickSearchListRenderer;
import com.welneria.framework.gui.quicksearch.QuickSearchStyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.ThreadDump;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.views.threaddump.actions.CompareAction;
import com.zendeno.frontend.views.threaddump.actions.ThreadDumpHistoryList;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public class ThreadDumpListPane extends ListPane<ThreadDump>
{
    public static final String COLLECTION_NAME = "threadDumps";

    private CompareAction compareAction;
    private ThreadDumpHistoryList dumpActions;

    private ThreadDumpView controller;

    public ThreadDumpListPane(ThreadDumpView controller) {
	super(controller);
	this.controller = controller;
    }

    public void reloadDumps() {
	controller.reloadDumps();
    }

    /**
     * Each dump is inserted at index 0, so [a, b] ends as [b, a, ...] with the last dump on top.
     * With atEnd the top row is selected. Otherwise an existing selection moves down by the number
     * inserted (index 2 plus 3 dumps gives 5), and with no selection the top row is selected.
     */
    public void addDumps(List<ThreadDump> dumps, boolean atEnd) {
	int selectedIndex = getSelectedIndex();
	for (ThreadDump dump : dumps) {
	    insertItem(dump, 0);
	}
	if (atEnd) setSelectedIndex(0, true);
	else if (selectedIndex >= 0) setSelectedIndex(selectedIndex + dumps.size(), true);
	else setSelectedIndex(0, true);
    }

    /**
     * Dumps come back in the order getSelectedIndices reports them, and compareSelected uses that
     * order for the first and second sides.
     */
    public List<ThreadDump> getSelectedDumps() {
	List<ThreadDump> selection = new ArrayList<>();
	List<ThreadDump> dumps = getItems();
	for (int i : getSelectedIndices()) {
	    selection.add(dumps.get(i));
	}
	return selection;
    }

    public ThreadDumpHistoryList getDumpActions() {
	return dumpActions;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        compareAction = new CompareAction(this);
	dumpActions = new ThreadDumpHistoryList(this);
    }

    @Override
    protected void setupSelectionModel() {
        super.setupSelectionModel();
        setSelectionModel(new DefaultListSelectionModel() {
	    {
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    }

	    // keeps at least one dump selected
	    public void removeSelectionInterval(int i0, int i1) {
		// The check is on the pane's whole selection, not on the range: with one selected index,
		// every removal request is dropped, even one that does not touch that index.
		if (ThreadDumpListPane.this.getSelectedIndices().length > 1) {
		    super.removeSelectionInterval(i0, i1);
		}
	    }
	});

    }

    @Override
    protected String getCollectionName() {
	return COLLECTION_NAME;
    }

    @Override
    protected void bindActions(MenuBuilder mb) {
	super.bindActions(mb);
        mb.addAction(compareAction, MenuBuilder.DEFAULT_GROUP);
	mb.addAction(dumpActions, MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected void addToLayout() {
        super.addToLayout();
        ActionBinder.bindAction(JComponent.WHEN_FOCUSED, getList(), compareAction);
	ActionBinder.bindAction(JComponent.WHEN_FOCUSED, getList(), dumpActions);
    }

    @Override
    protected void updateState() {
        super.updateState();
        // Enabled for any selection, even a single dump; compareSelected enforces the count of two
        // and shows a message otherwise.
        compareAction.setEnabled(getSelectedIndices().length > 0);
    }

    @Override
    protected QuickSearchListRenderer createRenderer() {
	return new ThreadDumpCellRenderer();
    }

    @Override
    protected boolean allowsDrag() {
	return false;
    }

    @Override
    protected boolean showsHeader() {
	return false;
    }

    @Override
    public String getNoun(boolean b) {
	return b ? "thread dumps" : "thread dump";
    }

    @Override
    protected boolean isRefreshable() {
	return false;
    }

    @Override
    protected RemoveAction getLayoutStyle() {
	return super.getLayoutStyle();
    }

    public CompareAction getCompareAction() {
        return compareAction;
    }

    /**
     * One shared 10x10 size is reported no matter how many dumps are listed.
     */
    private static final Dimension preferredSize = new Dimension(10, 10);
    public Dimension getPreferredSize() {
	return preferredSize;
    }

    public void valueChanged(ListSelectionEvent e) {
	super.valueChanged(e);
	int selected = getSelectedIndex();
	ThreadDump dumpToSelect = null;
	List<ThreadDump> dumps = getItems();
	// Clamps the selected index to the last item. With no selection (-1) or an empty list the
	// index stays negative, and selectDump receives null.
	int index = Math.min(dumps.size() - 1, selected);
	if (index >= 0) dumpToSelect = dumps.get(index);
	controller.selectDump(dumpToSelect);
    }

    public void compareSelected() {
	List<ThreadDump> selected = getSelectedDumps();
	if (selected.size() != 2) {
	    IconLoader.showMessage(this, "Please select two thread dumps for comparison.", null, 2);
	} else {
	    // d0 and its text become the first side of the comparison, and each side is titled "At "
	    // plus the controller's formatted dump time.
	    ThreadDump d0 = selected.get(0);
	    ThreadDump d1 = selected.get(1);
	    String text0 = controller.dumpAsText(d0);
	    String text1 = controller.dumpAsText(d1);
	    String tab0 = describeDump(d0);
	    String tab1 = describeDump(d1);
	    controller.openComparison(tab0, text0, tab1, text1);
	}
    }

    private String describeDump(ThreadDump dump) {
	return "At " + controller.formatDumpTime(dump);
    }

    private class ThreadDumpCellRenderer extends QuickSearchStyledListRenderer {
	protected void customizeStyledLabel(JList jList, Object o, int i, boolean b, boolean b1) {
	    // The same renderer component paints every cell, so style ranges left over from the
	    // previous cell are cleared first.
	    clearStyleRanges();
	    ThreadDump dump = (ThreadDump) o;
	    StringBuilder inner = new StringBuilder();
	    inner.append("at {"); //$NON-NLS-1$
	    // Shows time since the session started: dump timestamp minus the session start time,
	    // formatted with the MICROSECONDS unit. The result is escaped so that the surrounding
	    // "{...:b}" markup renders it bold.
	    inner.append(StyledLabelUtil.escape(DurationFormatter.formatDuration(dump.getTimestamp() - ((SessionFrame) controller.getViewContext().getFrame()).getSession().getStartTime(), true, DurationFormatter.DurationUnit.MICROSECONDS)));
	    inner.append(":b}"); //$NON-NLS-1$
	    StyledLabelBuilder.setStyledText(this, inner.toString());
	}
    }


}
