/*
 * Keeps an ordered item list in step with a list view that subclasses supply, and builds
 * selection-based editing on top of it: delete, move up, move down, popup selection and action
 * enabling. Structural changes go through removeItem and insertItem, which change the backing list
 * first and then call the abstract view hook with the same index, so indexes in items and in the
 * view stay aligned. Selection is read back from the view through getSelectedIndices2, and those
 * view indexes are used directly on items. initialize must run before items is used.
 */
package com.welneria.framework.gui.list;

import com.welneria.framework.gui.listeditor.ListEditorPanel;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SelectableList<E> extends ListEditorPanel<E> {
	/**
	 * Backing list that owns the items; created in initialize and never replaced afterwards,
	 * handed out live by getItemList but copied by getItems.
	 */
	private List<E> items;

	protected SelectableList(Component parent) {
		super(parent);
	}

	/**
	 * Replaces the contents in place, so a list obtained from getItemList stays the same object;
	 * the view is then rebuilt from it and the action states recomputed.
	 */
	public void setItems(List<? extends E> items) {
		this.items.clear();
		this.items.addAll(items);
		refreshItems();
		updateActionStates();
	}

	/**
	 * A copy, so callers can change it without touching the view.
	 */
	public List<E> getItems() {
		return new ArrayList<E>(items);
	}

	public E getItem(int index) {
		return items.get(index);
	}

	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Copies whatever is in our SelectableList to the specified list
	 */
	public void copyItemsTo(List<E> to) {
		to.clear();
		to.addAll(items);
	}

	protected abstract void refreshItems();

	protected abstract int getLeadIndex();

	protected abstract void setLeadIndex(int index);

	protected abstract int[] getSelectedIndices2();

	protected abstract void removeItemAt(int index);

	protected abstract void insertItemAt(E item, int index);

	protected abstract int indexAt(Point p);

	protected abstract void setIndexSelected(int index, boolean selected);

	@Override
	protected void initialize() {
		// Assigned before super.initialize() so that overridden methods using items do not meet a
		// null list if they are reached from there.
		items = new ArrayList<E>();
		super.initialize();
	}

	// selects the item under the point unless it is already selected
	@Override
	protected boolean canShowPopupAt(Point p) {
		int index = indexAt(p);
		// A point outside any item gives -1, and no popup is shown.
		if (index == -1)
			return false;
		boolean selectAndShow = true;
		int[] selectedIndices = getSelectedIndices2();
		for (int sel : selectedIndices) {
			if (sel == index) {
				selectAndShow = false;
				break;
			}
		}
		// True replaces the selection with the clicked item; false, for an already selected item,
		// keeps the rest of the selection in SelectorList's implementation, so the popup acts on
		// all of it.
		setIndexSelected(index, selectAndShow);
		return true;
	}

	/**
	 * This may be null if there is not exactly one item selected.
	 */
	public E getSelectedItem() {
		// Null both for no selection and for several selected items; findSoleSelectedItem gives
		// the same result.
		int[] indices = getSelectedIndices2();
		if (indices.length != 1)
			return null;
		return this.getItemList().get(indices[0]);
	}

	public final E removeItem(int index) {
		// The backing list changes first, then the view at the same index.
		Object o = items.remove(index);
		removeItemAt(index);

		return (E) o;
	}

	public final void insertItem(E item, int index) {
		items.add(index, item);
		insertItemAt(item, index);
	}

	public final void addItem(E item) {
		// Appends at the end, then calls onItemAdded, which does nothing unless a subclass
		// overrides it.
		insertItem(item, getItemCount());
		onItemAdded(item);
	}

	protected void onItemAdded(E item) {
	}

	protected List<E> getItemList() {
		return items;
	}

	protected List<E> getSelectedItems() {
		int[] selectedIndices = getSelectedIndices2();
		List<E> selectedItems = new ArrayList<E>(selectedIndices.length);
		for(int index : selectedIndices) {
			selectedItems.add(items.get(index));
		}
		return selectedItems;
	}

	protected E findSoleSelectedItem() {
		int[] indices = getSelectedIndices2();
		if (indices.length != 1)
			return null;
		int soleSelectedIndex = indices[0];
		return getItemList().get(soleSelectedIndex);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		refreshItems();
	}

	@Override
	protected void updateActionStates() {
		super.updateActionStates();
		// When the panel is disabled, the states left by the superclass are kept.
		if (!isEnabled())
			return;

		int[] selectedIndices = getSelectedIndices2();
		if (hasEditAction()) {
			// Edit and duplicate both need exactly one selected item.
			boolean exactlyOneSelected = selectedIndices.length == 1;
			getEditAction().setEnabled(exactlyOneSelected);
		}
		if (hasDuplicateAction()) {
			boolean exactlyOneSelected = selectedIndices.length == 1;
			getDuplicateAction().setEnabled(exactlyOneSelected);
		}

		// isDeleteEnabled gates both the delete action and the two move actions.
		boolean deleted = isDeleteEnabled();
		if (hasDeleteAction()) {
			boolean anySelected = selectedIndices.length > 0;
			getDeleteAction().setEnabled(anySelected && deleted);
		}

		// Moving needs a contiguous block not already at that edge; with 5 items and selection {3,
		// 4}, move up is enabled (3 > 0) but move down is not (4 is not below 4).
		boolean contiguousSelection = isContiguous(selectedIndices);
		boolean moveUpOK = contiguousSelection && selectedIndices[0] > 0;
		boolean moveDownOK = contiguousSelection
				&& selectedIndices[selectedIndices.length - 1] < getItemCount() - 1;

		if(hasMoveActions()) {
			getMoveUpAction().setEnabled(moveUpOK && deleted);
			getMoveDownAction().setEnabled(moveDownOK && deleted);
		}
	}

	protected void selectLast() {
		// selectIndex clamps the index, so on an empty list nothing is selected.
		this.selectIndex(getItemCount() - 1, true);
	}

	protected void selectFirst() {
		if (getItemCount() > 0)
			this.selectIndex(0, true);
	}

	@Override
	protected void doDelete() {
		// confirmDelete is told whether more than one item is selected.
		if (confirmDelete(getSelectedIndices2().length > 1)) {
			removeSelected();
			modified();
		}
	}

	protected void removeSelected() {
		int[] selectedIndices = getSelectedIndices2();
		List<E> removedItems = new ArrayList<E>();
		int index = -1;
		// Removing from the highest index down keeps the lower selected indexes valid, and index
		// ends as the smallest one; selection {1, 3} on five items removes 3, then 1, then selects
		// index 1, which now holds the item that followed the old item 1.
		for (int i = selectedIndices.length - 1; i >= 0; i--) {
			index = selectedIndices[i];
			removedItems.add(getItem(index));
			removeItem(index);
		}

		// Skipped when nothing was selected.
		if (index > -1) {
			selectIndex(index, true);
		}
		
		// the list was built in reverse, reverse it before calling onRemoved
		Collections.reverse(removedItems);
		onRemoved(selectedIndices, removedItems);
	}
	
	protected void onRemoved(int[] indices, List<E> removedItems) {
	}

	@Override
	protected void doMoveUp() {
		int[] selectedIndices = getSelectedIndices2();
		// Same conditions that updateActionStates uses to enable move up.
		if (!isContiguous(selectedIndices) || selectedIndices[0] == 0)
			return;

		int oldLeadIndex = getLeadIndex();
		List<E> movedItems = new ArrayList<E>();
		// Ascending order swaps each item with the one above it: for selection {2, 3}, item 2
		// moves to 1, item 3 moves to 2, and the former item 1 ends at 3; each new position is
		// added to the selection without clearing it.
		for (int index : selectedIndices) {
			Object item = removeItem(index);
			movedItems.add((E) item);
			insertItem((E) item, index - 1);
			selectIndex(index - 1, false);
		}

		// The lead moves with the block; -1 means no lead and is left alone.
		if(oldLeadIndex > -1)
			setLeadIndex(oldLeadIndex - 1);
		
		onMovedUp(selectedIndices, movedItems);
		modified();
	}
	
	protected void onMovedUp(int[] indices, List<E> movedItems) {
	}

	@Override
	protected void doMoveDown() {
		int[] selectedIndices = getSelectedIndices2();
		if (!isContiguous(selectedIndices)
				|| selectedIndices[selectedIndices.length - 1] == getItemCount() - 1)
			return;

		int oldLeadIndex = getLeadIndex();
		List<E> movedItems = new ArrayList<E>();
		// Descending order moves the bottom item first: selection {1, 2} moves item 2 to 3, then
		// item 1 to 2, and the former item 3 ends at 1.
		for (int i = selectedIndices.length - 1; i >= 0; i--) {
			int index = selectedIndices[i];
			Object item = removeItem(index);
			movedItems.add((E) item);
			insertItem((E) item, index + 1);
			selectIndex(index + 1, false);
		}

		if(oldLeadIndex > -1)
			setLeadIndex(oldLeadIndex + 1);

		onMovedDown(selectedIndices, movedItems);
		modified();
	}
	
	protected void onMovedDown(int[]indices, List<E> movedItems) {
	}

	@Override
	public void onItemsChanged(boolean adjusting) {
		// The current selection goes to onActiveChanged before the superclass handles the change.
		int[] indices = getSelectedIndices2();
		List<E> items = getSelectedItems();
		onActiveChanged(indices, items, adjusting);
		super.onItemsChanged(adjusting);
	}
	
	/**
	 * Subclasses can override this method to receive updates on
	 * changes to the item's selection or the adjusting state.
	 * 
	 * @param indices the selected indices
	 * @param items the selected items
	 * @param adjusting the adjusting state
	 */
	protected void onActiveChanged(int[] indices, List<E> items, boolean adjusting) {
		
	}

	public void selectIndex(int index, boolean clear) {
		// Clamps to the last index; on an empty list min is -1. clear true replaces the selection,
		// false adds to it in SelectorList.
		int min = Math.min(index, getItemCount() - 1);
		if (min > -1) // -1 means no selection
			setIndexSelected(min, clear);
	}
}
