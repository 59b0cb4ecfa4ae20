/*
 * Table model that compares its rows against a selection snapshot of heap nodes, shown either flat
 * by class or aggregated by package. setSelection stores the snapshot and its total. The row cache
 * is built lazily from the snapshot and maps each node to itself, so a row can find its
 * counterpart through findItem and get its size through sizeOfNullable. A total of -1 is
 * recomputed on demand, and the difference column appears only while the owning panel reports
 * itself expanded.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.tree.TreeRowPath;
import com.jidesoft.grid.ExpandableRow;
import com.zendeno.core.model.HeapNode;
import com.zendeno.core.model.ObjectNode;
import com.zendeno.core.model.PackageNode;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.components.table.ColumnBase;
import com.zendeno.frontend.ui.components.table.DataRow;
import com.zendeno.frontend.ui.components.table.ViewModel;
import com.zendeno.frontend.j.e.columns.DifferenceColumn;
import com.zendeno.frontend.j.e.columns.NameColumn;
import com.zendeno.frontend.views.common.model.ModelBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregateModel extends ModelBase {

	/**
	 * Maps each snapshot node, or package aggregate, to itself. Empty means not built yet, so the
	 * next getRowCache or getTotalSize call fills it again.
	 */
	private Map<HeapNode, HeapNode> rowCache = new HashMap<HeapNode, HeapNode>();

	/**
	 * A value of -1 makes getTotalSize recompute the total; any value of 0 or more is returned as
	 * is.
	 */
	private long totalSize = -1;			// total size will not be recalculated if set to zero

	// rows to aggregate
	protected Set<HeapNode> rows;

	private boolean packageView;

	public AggregateModel(AggregationPanel<?> owner, boolean packageView) {
		super(owner);
		this.packageView = packageView;
		initialize();
	}

	@Override
	protected boolean isTreeMode() {
		return false;
	}

	public AggregationPanel<?> getPanel() {
		return (AggregationPanel<?>) super.getTreeModel();
	}

	@Override
	protected ColumnBase<ObjectNode> createRowRenderer() {
		return new NameColumn(this);
	}

	@Override
	protected void addRenderers(List<ColumnBase<ObjectNode>> renderers) {
		super.addRenderers(renderers);
		// The difference column is added only while the panel is expanded; refreshCounts keeps
		// this in step later.
		if (getPanel().isExpanded()) {
			renderers.add(new DifferenceColumn(this));
		}
	}

	@Override
	public void resetTotals() {
		// Set to 0 rather than -1, so the total stays zero until setSelection or setItems changes
		// it.
		totalSize = 0;
		super.resetTotals();
	}

	@Override
	public int getDefaultWidth() {
		return 300;
	}

	@Override
	public int getDefaultHeight() {
		return 400;
	}

	public HeapNode getRowAt(int index) {
		return (HeapNode) getItemAt(index);
	}

	@Override
	protected boolean isFlat() {
		return !packageView;
	}

	@Override
	public boolean isPackageView() {
		return packageView;
	}

	protected HeapNode findItem(DataRow row) {
		ExpandableRow[] items = TreeRowPath.of(row).getRows();

		/*
		 * The first row is looked up in the row cache. Deeper rows are
		 * matched against the children of the package node.
		 */
		HeapNode item = (HeapNode) getRowCache().get(((ObjectRow) items[0]).getItem());
		// A first row that is not in the cache has no counterpart in the snapshot.
		if (item == null) {
			return null;
		} else if (items.length == 1) {
			return item;
		}
		return findChildItem(item, items, 1);
	}

	private HeapNode findChildItem(HeapNode item, ExpandableRow[] items, int index) {
		// Only package nodes have children to search, so a class node yields null.
		if (!(item instanceof PackageNode)) {
			return null;
		}
		PackageNode pkg = (PackageNode) item;
		HeapNode objectItem = ((ObjectRow) items[index]).getItem();
		for (HeapNode child : pkg.getChildren()) {
			if (child.equals(objectItem)) {
				if (index != items.length-1) {
					return findChildItem(item, items, index+1);
				}
				return child;
			}
		}
		return null;
	}

	public synchronized void setSelection(boolean added, Set<HeapNode> selectedItems, Set<HeapNode> selectedChildren) {
		// Clearing the cache makes the next getRowCache rebuild it from the new selection.
		rowCache.clear();
		rows = selectedItems;
		if (rows != null) {
			// Example: selected nodes with values 10 and 20 give a total of 30, and a null
			// selection gives 0.
			long totalSize = 0;
			for (HeapNode row : rows) {
				totalSize += getNodeValue((ObjectNode) row);
			}
			this.totalSize = totalSize;
		} else {
			this.totalSize = 0; // set to zero so that total size will not be recalculated
		}
	}

	public void refreshCounts() {
		boolean differenceColumnPresent = getColumnOfType(DifferenceColumn.class) != null;
		// XOR is true only when the column's presence disagrees with the expanded state, for
		// example expanded with no difference column yet.
		if (getPanel().isExpanded() ^ differenceColumnPresent) {
			// recreate renderers
			recreateColumns();
		}
	}

	@Override
	protected boolean isVisibleRow(ObjectNode row) {
		String name = ((HeapNode) row).getDisplayName((((FrontendContext) getPanel().getController()).getDisplaySettings().getNameFormat()));
		// A row is visible when its name starts with "<unknown" or the session has no class by
		// that name.
		return name.startsWith("<unknown") || !getPanel().getSession().containsClass(name);
	}

	@Override
	public long sizeOfObject(Object value) {
		// A value that is absent from the cache counts as 0.
		return sizeOfNullable((HeapNode) getRowCache().get(value));
	}

	public long sizeOfItem(HeapNode item) {
		// Returns the instance count or the shallow size, depending on which one the model
		// currently shows.
		return showsInstanceCounts() ? item.getInstanceCount() : item.getShallowSize();
	}

	protected long sizeOfNullable(HeapNode item) {
		if (item == null) {
			return 0;
		}
		return sizeOfItem(item);
	}

	protected void fillRowCache(Set<HeapNode> items, Map<HeapNode, HeapNode> cache) {
		if (items != null) {
			Collection allItems;
			if (packageView) {
				// In package view the snapshot is first aggregated into package nodes, so the
				// cache keys match package rows.
				allItems = PackageNode.aggregate(items, ProfileScope.PACKAGE, ((FrontendContext) getPanel().getController()).getDisplaySettings().getNameFormat(), getPanel());
			} else {
				allItems = items;
			}
			for (HeapNode item : (Collection<HeapNode>) allItems) {
				cache.put(item, item);
			}
		}
	}

	public Map getRowCache() {
		if (rowCache.isEmpty()) {
			fillRowCache(rows, rowCache);
		}
		return rowCache;
	}

	@Override
	protected ArrayList<?> setItems(ArrayList<?> rowsToRetain) {
		// New items invalidate the cached total, so getTotalSize sums it again.
		totalSize = -1;
		return super.setItems(rowsToRetain);
	}

	public long getTotalSize() {
		// Only a negative total triggers the lazy cache fill and the sum.
		if (totalSize < 0) {
			if (rowCache.isEmpty()) {
				fillRowCache(rows, rowCache);
			}
			totalSize = sumSizes(rowCache);
		}
		return totalSize;
	}

	protected long sumSizes(Map<HeapNode, HeapNode> selectedItems) {
		long result = 0;
		// Sums over the model's displayed items and counts only those found in the snapshot map.
		// Example: rows A and B are shown and only A is in the snapshot with value 5, so the
		// result is 5.
		for (HeapNode item : (ArrayList<HeapNode>) (ArrayList) items) {
			HeapNode selectedNode = selectedItems.get(item);
			if (selectedNode != null) {
				result += getNodeValue((ObjectNode) selectedNode);
			}
		}
		return result;
	}

	@Override
	public ViewModel getTreeModel() {
		return getPanel();
	}
}
