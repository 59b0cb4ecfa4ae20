/*
 * Presents the allocations of the heap walker's current object set as either a tree map or an
 * allocation call tree, depending on the tree view mode. The allocationMode flag is passed to the
 * call tree model and to the summary entries, and changing it through setAllocationMode
 * invalidates the tree. Rebuilding is delegated to the heap walker view's showAllocationTree,
 * together with the tree state, filter, sorting and summary sort mode. Row comparisons go through
 * the main window's query service.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.request.LineQuery;
import com.zendeno.core.comm.request.summary.SummaryData;
import com.zendeno.core.comm.request.summary.SummaryModel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.MessageOptions;
import com.zendeno.frontend.display.base.tree.TreeViewMode;
import com.zendeno.frontend.views.HeapWalkerWindow;
import com.zendeno.frontend.views.base.rows.RowHandler;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.TreeModelBase;
import com.zendeno.frontend.allocation.AllocationNode;
import com.zendeno.frontend.allocation.SizeAllocationView;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heap.view.AllocationsView;
import com.zendeno.frontend.heapwalker.tree.AllocationCallTree;
import com.zendeno.frontend.heapwalker.tree.TreeMapModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationTreeView extends TreeViewBase {

	private static final String ALLOCATION_TREE_KEY = "allocationTree";

	private boolean allocationMode;

	public AllocationTreeView(AllocationsView allocationsView, HeapWalkerWindow heapWalker, boolean allocationMode) {
		super(allocationsView, heapWalker, FrontendMessages.getMessage("heap.walker.allocations.view.title"));
		this.allocationMode = allocationMode;
	}

	@Override
	public TreeCellRenderer createCellRenderer() {
		return new AllocationTreeCellRenderer(this);
	}

	@Override
	public boolean allowsExpansion() {
		return false;
	}

	@Override
	protected int compareRows(CallTreeNode predecessor, int row, int threadId) {
		// Builds a query from the predecessor's record, the thread id and the row, and lets the
		// query service decide the comparison result.
		LineQuery lineQuery = new LineQuery(getRecord(predecessor), threadId, row);
		return ((MainWindow) getMainWindow()).getQueryService().compare(lineQuery);
	}

	@Override
	public SelectionStep createContentModel() {
		AllocationsView allocationsView = getAllocationsView();
		if (getTreeViewMode() == TreeViewMode.TREE_MAP) {
			return new TreeMapModel(allocationsView.getObjectSet(), allocationsView.getSelection(), getDisplayOptions());
		}
		else {
			return new AllocationCallTree(allocationsView.getObjectSet(), allocationsView.getSelection(), allocationMode, getDisplayOptions());
		}
	}

	@Override
	public SummaryData createSummary() {
		List<SummaryModel.SummaryEntry> entries = new ArrayList<SummaryModel.SummaryEntry>();
		AllocationsView allocationsView = getAllocationsView();
		for (AllocationNode node : allocationsView.getSelection()) {
			// A selected child node contributes its parent's record. The entry flag is true only
			// for non-child nodes in allocation mode, so with allocationMode true a child yields
			// its parent's record with false.
			AllocationNode current =
					node.isChildNode() ? (AllocationNode) node.getParent() : node;
			entries.add(new SummaryModel.SummaryEntry(getRecord(current), allocationMode && !node.isChildNode()));
		}
		return new SummaryModel(getSummaryTitle(), entries, allocationsView.getObjectSet().getSetInfo(), getSummaryOptions().getSortMode());
	}

	@Override
	protected void reloadData() {
		refreshTree(true);
	}

	@Override
	public void refreshTree(boolean keepState) {
		// Rebuilds only when the tree id has changed or the caller asks to keep state, so
		// refreshTree(false) with an unchanged id does nothing.
		if (lastTreeId != getLastTreeId() || keepState) {
			AllocationsView allocationsView = getAllocationsView();
			// The allocations view is set inactive before the rebuild request goes to the heap
			// walker view.
			allocationsView.setActive(false);

			HeapWalkerView heapWalker = allocationsView.getHeapWalker().getView();
			heapWalker.showAllocationTree(heapWalker.getCurrentSet(), allocationsView.getObjectSet().getSetInfo(), getTreeState(keepState),
					getFilter(), getSorting(), getSummaryOptions().getSortMode());
		}
	}

	@Override
	public String getKey() {
		return ALLOCATION_TREE_KEY;
	}

	@Override
	public boolean getAllocationMode() {
		return allocationMode;
	}

	public void setAllocationMode(boolean allocationMode) {
		this.allocationMode = allocationMode;
		// Resetting lastTreeId to -1 makes the next refreshTree see a change, unless
		// getLastTreeId() also returns -1.
		lastTreeId = -1;
		invalidateTree();
	}

	@Override
	public void resetView() {
		// Roots are refreshed first, and refreshTree(false) then rebuilds only if the tree id
		// differs.
		refreshRoots(true);
		refreshTree(false);
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		getAllocationsView().clearData();
		clearCache();
	}

	@Override
	public TreeModelBase createTreeHandler(JTree tree) {
		return new TreeHandler(this, tree);
	}

	@Override
	public JPanel wrapPanel(JPanel tree) {
		return wrapComponent((JComponent) tree);
	}

	@Override
	public MessageOptions getNodeInfo(DefaultMutableTreeNode selection) {
		return buildNodeInfo(selection);
	}

	@Override
	protected RowHandler createRowHandler(CallTreeNode value) {
		return new SizeAllocationView(value, this, getModelContext().getStatistics());
	}

	@Override
	public CommandType getQuickInfoType() {
		return CommandType.HEAP_DUMP_DATA_QUICK_INFO_ALLOCATION_NODE;
	}
}
