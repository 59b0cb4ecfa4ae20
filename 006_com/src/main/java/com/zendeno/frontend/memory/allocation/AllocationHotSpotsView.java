/*
 * Shows allocation hot spots as a sortable tree table that is filled by asynchronous responses
 * from the session control. refreshContent sends a CallingClassCommand and remembers its request
 * id. onResponse accepts only the response with that id, keeps its total size and rebuilds the
 * tree, and onTreeBuilt then sets the tree's value range. Calling setLiveMode(false) marks the
 * current values of the top-level nodes and shows a Difference column, which getDifference,
 * getDisplayText and HotSpotsComparator measure against. setLiveMode(true) clears the marks;
 * filter, liveness and recording changes all call it. The filtered-classes combo box sets the
 * handling mode for each request and triggers a refresh through HotSpotsFilterListener.
 */
package com.zendeno.frontend.memory.allocation;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;
import com.zendeno.core.comm.command.CallingClassCommand;
import com.zendeno.core.comm.command.CallingClassFilterMode;
import com.zendeno.core.comm.command.ClassFilter;
import com.zendeno.core.comm.command.ListCommand;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.AllocationResponse;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.viewsettings.AllocationHotSpotsSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.tree.FilteredClassesComboBox;
import com.zendeno.frontend.tree.SortableTreeTable;
import com.zendeno.frontend.tree.action.CommandAction;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.frontend.tree2.ViewControls;
import com.zendeno.frontend.memory.controls.RemoveMarkAction;
import com.zendeno.frontend.memory.controls.MarkCurrentValuesAction;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.NodeComparator;
import com.zendeno.frontend.calltree2.TreeNodeBuilder;
import com.zendeno.frontend.views.shared.panels.DeltaCellRenderer;
import com.zendeno.session.Session;
import com.zendeno.session.view.MonitorTrackView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class AllocationHotSpotsView extends AllocationViewBase implements ResponseListener, ViewControls
{
	private static final String VIEW_ID = "zendeno.views.memory.allocationHotspots";
	/**
	 * Fallback that updateButtons returns when the frame has no session, so callers can read its
	 * order settings without a null check; one instance is shared by every view.
	 */
	private static final MonitorTrackView EMPTY_OPTIONS = new MonitorTrackView("allocationsMonitor");
	/**
	 * Id of the last request sent by refreshContent; -1 means none is outstanding, and onResponse
	 * ignores responses whose id differs.
	 */
	private int pendingRequestId = -1;
	private FilteredClassesComboBox filteredClassesField;
	private MarkCurrentValuesAction snapshotAction;
	private RemoveMarkAction aggregationAction;
	private boolean differenceMode = false;
	private AllocationHotSpotsSettings filterModel;
	/**
	 * Total size from the latest accepted response; onTreeBuilt reduces it by the builder's
	 * skipped total and uses it as the tree's range start.
	 */
	private long totalSize;
	/**
	 * Package-private so HotSpotsComparator can compare the sort column with its model index; it
	 * is created in createColumnModel.
	 */
	TableColumn differenceColumn;
	/**
	 * Whether differenceColumn is currently in the table's column model, so applyColumnVisibility
	 * never adds it twice or removes it when absent.
	 */
	private boolean differenceColumnAdded;
	/**
	 * Marked call data of the top-level nodes, keyed by node id; it is filled when live mode is
	 * turned off and cleared on every setLiveMode call.
	 */
	private Map previousValues = new HashMap();

	public AllocationHotSpotsView(LiveMemoryView owner, SnapshotAllocationView parent)
	{
		super(owner, parent);
		setPanelName("Allocation Hot Spots");
		((FrontendFrame) owner.getSession()).getSessionControl().addMessageHandler(
				AllocationResponse.class, this);
	}

	@Override
	public String getPanelTitle()
	{
		return VIEW_ID;
	}

	@Override
	public String getDefaultFileName()
	{
		return "AllocationHotSpots";
	}

	@Override
	protected void addFormatOption(List options)
	{
		super.addFormatOption(options);
		options.add(FilteredClassesComboBox.FILTER_OPTION);
		options.add(EXPAND_BACKTRACES_OPTION);
	}

	@Override
	public boolean validateSettings(Properties props, ReportFormat reportFormat)
	{
		if (!super.validateSettings(props, reportFormat))
			return false;
		// If the combo box cannot select the saved filtered-classes handling, the method returns
		// false before pending data is flushed or properties are applied.
		String option = props.getProperty("filteredclasses", null);
		if (!filteredClassesField.selectByName(option))
			return false;
		((FrontendFrame) getSession()).getSessionControl().flushPendingData();
		applyProperties(reportFormat, props);
		return true;
	}

	@Override
	public MarkCurrentValuesAction getExpandAction()
	{
		return snapshotAction;
	}

	@Override
	public RemoveMarkAction getFilterAction()
	{
		return aggregationAction;
	}

	/**
	 * Reports the difference mode flag, which is true only while marked values are held.
	 */
	public boolean scrollToSelection()
	{
		return differenceMode;
	}

	@Override
	public synchronized void setLiveMode(boolean liveMode)
	{
		// Earlier marks are dropped first, so turning live mode off always marks afresh and
		// turning it on leaves no stale values.
		previousValues.clear();
		if (!liveMode)
		{
			// Only the direct children of the root are marked, each stored under its node id;
			// deeper backtrace nodes get no entry, so getDifference reports their full count.
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((CallTree) ((SortableTreeTable) getTree()).getModel()).getRoot();
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				AllocationTreeNode node = (AllocationTreeNode) root.getChildAt(i);
				previousValues.put(node.getCallNode().getNodeId(), node.getCallNode());
			}
		}
		// Difference mode is the inverse of live mode: turning live mode off shows the Difference
		// column and enables aggregationAction and the Difference sort action, and turning it on
		// hides and disables them.
		differenceMode = !liveMode;
		applyColumnVisibility();
		aggregationAction.setEnabled(!liveMode);
		setDifferenceColumnEnabled(!liveMode);
	}

	@Override
	public boolean isMultiSelect()
	{
		// True only for the mode that adds filtered classes to the calling class.
		return filteredClassesField.getHandling() == CallingClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS;
	}

	@Override
	public AllocationTreeNode getSecondaryDetail()
	{
		TreePath selectionPath = getTree().getSelectionPath();
		if (selectionPath == null)
			return null;
		// Component 1 is the top-level ancestor of the selected node, since component 0 is the
		// root; a top-level node whose id is 0 gives no detail.
		AllocationTreeNode pathComponent = (AllocationTreeNode) selectionPath.getPathComponent(1);
		if (pathComponent.getCallNode().getNodeId().longValue() == 0L)
			return null;
		else
			return pathComponent;
	}

	@Override
	public void setFilter(ClassFilter filter)
	{
		// Null-safe inequality test: a changed filter clears the marks by returning to live mode
		// before the new filter is stored, while null to null or an equal filter keeps them.
		if (filter != null ? !filter.equals(getFilter()) : getFilter() != null)
			setLiveMode(true);
		super.setFilter(filter);
	}

	public String getDisplayText(CallNodeData2 data)
	{
		int count = data.getCount();
		CallNodeData2 previous = getPreviousEntry(data.getNodeId());
		StringBuilder buf = new StringBuilder();
		long value1;
		long value2;
		// Without a mark, the whole count is the change and the marked value is 0; with a mark of
		// 100 and a count of 120 the pair is 20 and 100, formatted according to the current
		// difference order.
		if (previous == null)
		{
			value1 = 0;
			value2 = count;
		}
		else
		{
			value1 = previous.getCount();
			value2 = count - value1;
		}
		ValueFormatter.appendPair(buf, value2, value1, updateButtons().getDifferenceOrder(),
				com.zendeno.frontend.d.b.panels.CallTree.COUNT, null);
		return buf.toString();
	}

	public int getDifference(CallNodeData2 data)
	{
		// Example: a count of 120 against a marked 100 gives 20, and a node without a mark gives
		// its full count of 120.
		int value = data.getCount();
		CallNodeData2 previous = getPreviousEntry(data.getNodeId());
		if (previous == null)
			return value;
		else
			return value - previous.getCount();
	}

	public long getPreviousSize(CallNodeData2 data)
	{
		// Returns the marked size from getValue rather than the count, or 0 when the node was not
		// marked.
		CallNodeData2 previous = getPreviousEntry(data.getNodeId());
		if (previous == null)
			return 0;
		else
			return previous.getValue();
	}

	public CallNodeData2 getPreviousEntry(Long nodeId)
	{
		// Null for any id that was not marked in the last setLiveMode(false) call.
		return (CallNodeData2) previousValues.get(nodeId);
	}

	/**
	 * The hot spots follow the same allocation recording as the allocation call tree.
	 */
	@Override
	public MonitorTrackView getAllocationStatistics()
	{
		// Returns null when the frame has no session, unlike updateButtons.
		Session config = ((FrontendFrame) getSession()).getSession2();
		return config != null ? config.getAllocationsMonitor() : null;
	}

	public MonitorTrackView updateButtons()
	{
		// Returns the same monitor as getAllocationStatistics but falls back to EMPTY_OPTIONS, so
		// getDisplayText and HotSpotsComparator can use the result directly.
		Session config = ((FrontendFrame) getSession()).getSession2();
		if (config != null)
			return config.getAllocationsMonitor();
		else
			return EMPTY_OPTIONS;
	}

	@Override
	public void onSessionStop()
	{
		super.onSessionStop();
		filteredClassesField.setEnabled(false);
		// Forgets the outstanding request, so its response, if it still arrives, no longer matches
		// and is dropped.
		pendingRequestId = -1;
	}

	@Override
	public void onSessionStart()
	{
		super.onSessionStart();
		filteredClassesField.setEnabled(true);
	}

	@Override
	public void setActionsEnabled(boolean recording)
	{
		super.setActionsEnabled(recording);
		// The mark action is usable only while recording and when getDefaultAction reports false.
		boolean flag = ((FrontendFrame) getSession()).getSessionControl().getDefaultAction();
		snapshotAction.setEnabled(!flag && recording);
	}

	@Override
	public void onSnapshotUnload()
	{
		super.onSnapshotUnload();
		filteredClassesField.setEnabled(false);
	}

	@Override
	public void onRecordingChange()
	{
		super.onRecordingChange();
		setLiveMode(true);
	}

	@Override
	public synchronized void onResponse(ResponseEvent event)
	{
		super.onResponse(event);
		// Responses to any other request are passed to the superclass only.
		if (event.getResponseId() == pendingRequestId)
		{
			// Cleared before the tree is rebuilt, so a repeated response with the same id is not
			// applied twice.
			pendingRequestId = -1;
			AllocationResponse allocationResponse = (AllocationResponse) event.getResponse();
			totalSize = allocationResponse.getTotalSize();
			// The hot spots are the children of the response's data set.
			updateTree(allocationResponse.getDataSet());
		}
	}

	@Override
	public synchronized void refreshContent(boolean liveMode, boolean reload,
			boolean retainSelectedBacktrace)
	{
		FrontendFrame frame = (FrontendFrame) getSession();
		// Nothing is sent while the session is not running, so pendingRequestId keeps its previous
		// value.
		if (!frame.getSessionControl().isRunning())
			return;
		CallingClassCommand command = new CallingClassCommand(reload, getAggregationLevel(),
				getLiveness(), getSelectedData(), liveMode, getFilter(),
				filteredClassesField.getHandling(), false);
		// Overwrites any earlier id, so only the response to the most recent request is applied.
		pendingRequestId = frame.getSessionControl().sendAllocationHotspotUpdate(command);
	}

	@Override
	protected boolean isSourceEnabled()
	{
		return true;
	}

	@Override
	public boolean isGcEnabled()
	{
		return true;
	}

	@Override
	public boolean isSupported()
	{
		return false;
	}

	@Override
	public void populateToolbar(JComponent component)
	{
		component.add(new JLabel("Filtered classes:"));
		component.add(filteredClassesField);
	}

	@Override
	protected void onLivenessChanged()
	{
		setLiveMode(true);
	}

	@Override
	protected void onInit()
	{
		super.onInit();
		snapshotAction = new MarkCurrentValuesAction(this);
		aggregationAction = new RemoveMarkAction(this);
	}

	@Override
	protected void createCards()
	{
		// Created before super.createCards so the field is already set while the superclass builds
		// its cards.
		filteredClassesField = (FilteredClassesComboBox) SwingUtils.makeTransparent(new FilteredClassesComboBox());
		super.createCards();
	}

	@Override
	protected void onLayoutDone()
	{
		super.onLayoutDone();
		// The listener is attached only after layout, so selections made while the view is being
		// set up do not send a refresh.
		filteredClassesField.addActionListener(new HotSpotsFilterListener(this));
	}

	@Override
	protected int countMatchingNodes(CallTreeNode node, int maxDepth, int clientNodeId)
	{
		// Builds a list command from the node's path below the base path, the client node id and
		// the depth limit, and returns the count the session control reports.
		ListCommand backtraceCommand = new ListCommand(buildPathEntries(node, getBasePath()),
				clientNodeId, maxDepth);
		return ((FrontendFrame) getSession()).getSessionControl().expandAllocationHotspotNode(
				backtraceCommand);
	}

	@Override
	protected List getSortableColumns()
	{
		List columns = super.getSortableColumns();
		// Adds the Difference column to the superclass's sortable columns; HotSpotsComparator
		// handles its ordering.
		columns.add(differenceColumn);
		return columns;
	}

	@Override
	protected String getViewTitle()
	{
		return "allocation hot spots";
	}

	@Override
	protected void onTreeBuilt(CallTree callTree, TreeNodeBuilder builder)
	{
		// Example: a total of 1000 with 200 skipped by the builder gives a range start of 800, and
		// top-level values of 300 and 150 give a range end of 300. Only the root's direct children
		// are scanned, and a null builder leaves the total unchanged.
		if (builder != null)
			totalSize -= builder.getSkippedTotal();
		callTree.setRangeStart(totalSize);
		long maxValue = 0;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) callTree.getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
			maxValue = Math.max(maxValue, ((CallTreeNode) root.getChildAt(i)).getCallNode()
					.getValue());
		callTree.setRangeEnd(maxValue);
	}

	@Override
	public boolean isSortable()
	{
		return true;
	}

	@Override
	public DefaultTableColumnModel createColumnModel(SortableTreeTable treeTable)
	{
		// The Difference column reads model index 3; it is built here but not added, because
		// applyColumnVisibility adds it only in difference mode.
		differenceColumn = new TableColumn(3);
		differenceColumn.setHeaderValue("Difference");
		differenceColumn.setPreferredWidth(125);
		differenceColumn.setMinWidth(50);
		differenceColumn.setCellRenderer(new DeltaCellRenderer());
		return super.createColumnModel(treeTable);
	}

	@Override
	public ViewSettingsDialogBase createDataModel()
	{
		// Created lazily and only when isSettingsAvailable is true; otherwise this may return null.
		if (filterModel == null && isSettingsAvailable())
			filterModel = new AllocationHotSpotsSettings((FrontendFrame) getSession());
		return filterModel;
	}

	@Override
	public TreeTableRowRenderer createRenderer(AbstractTreeTable treeTable,
			TreeCellRenderer cellRenderer)
	{
		return new AllocationSizeRenderer(this, treeTable, cellRenderer);
	}

	@Override
	protected NodeComparator createNodeComparator()
	{
		return new HotSpotsComparator(this);
	}

	@Override
	protected String getSortLabel()
	{
		return "Allocation Hot Spots";
	}

	@Override
	protected void addHtmlItems(List list)
	{
		super.addHtmlItems(list);
		// Adds the current handling name to the exported HTML items.
		list
				.add(new SelectableItem("Filtered classes", filteredClassesField.getHandlingName()));
	}

	private void applyColumnVisibility()
	{
		SortableTreeTable treeTable = (SortableTreeTable) getTree();
		TableColumnModel columnModel = treeTable.getTable().getColumnModel();
		// The renderer is marked dirty before the column model changes and rebuilt afterwards, so
		// its columns follow the add or remove.
		treeTable.getRenderer().markDirty();
		if (differenceMode)
		{
			if (!differenceColumnAdded)
			{
				columnModel.addColumn(differenceColumn);
				differenceColumnAdded = true;
			}
		}
		else if (differenceColumnAdded)
		{
			columnModel.removeColumn(differenceColumn);
			differenceColumnAdded = false;
		}
		treeTable.getRenderer().rebuildColumns();
	}

	private void setDifferenceColumnEnabled(boolean enabled)
	{
		// Enables or disables only the first sort action whose level equals the Difference
		// column's model index; if none matches, nothing changes.
		for (CommandAction action : getSortActions2())
		{
			if (action.getLevel() == differenceColumn.getModelIndex())
			{
				action.setEnabled(enabled);
				break;
			}
		}
	}

	public MonitorTrackView getOptionsView()
	{
		// getOptionsView and getPoint both return updateButtons, so they never return null.
		return updateButtons();
	}

	public MonitorTrackView getPoint()
	{
		return updateButtons();
	}
}
