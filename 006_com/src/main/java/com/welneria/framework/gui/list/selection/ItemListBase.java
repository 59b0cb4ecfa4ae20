package com.welneria.framework.gui.list.selection;

import com.welneria.framework.gui.listpanel.ListPanel;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemListBase extends ListPanel {

    /**
     * Null until init() runs, so setItems, getItemCount and the other accessors must not be called
     * before initialization.
     */
    private List items;

    protected ItemListBase(Component owner) {
        super(owner);
    }

    /**
     * The given list is copied, never kept, so later changes to the caller's list do not reach the
     * panel.
     */
    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        refreshView();
        updateState();
    }

    public List getItems() {
        // Returns a copy; changing it does not change the panel's items.
        return new ArrayList(items);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Fills the "items" list with a copy of this panel's internal item list.
     * The new list is first cleared.
     */
    public void copyItemsInto(List items) {
        items.clear();
        items.addAll(this.items);
    }

    /**
     * Redraws the entire list.
     */
    protected abstract void refreshView();

    protected abstract int getLeadIndex();

    protected abstract void setLeadIndex(int index);

    protected abstract int[] getSelectedIndices();

    protected abstract void removeFromView(int index);

    protected abstract void insertIntoView(Object item, int index);

    protected abstract int indexAt(Point point);

    protected abstract void setIndexSelected(int index, boolean value);

    @Override
    protected void init() {
        // Created before super.init() because that call may lay out the panel, and
        // layoutComponents calls refreshView, which reads the items.
        items = new ArrayList();
        super.init();
    }

    @Override
    protected boolean hitsItem(Point point) {
        // A point below the last cell or beside a cell counts as a miss, so -1 means nothing is
        // toggled.
        int index = indexAt(point);
        if (index == -1) {
            return false;
        }

        // Toggles the clicked row: selected rows are deselected and unselected rows are selected.
        boolean selected = true;
        int[] indices = getSelectedIndices();
        for (int i : indices) {
            if (i == index) {
                selected = false;
                break;
            }
        }
        setIndexSelected(index, selected);
        return true;
    }

    public Object getSingleSelectedItem() {
        int[] indices = getSelectedIndices();
        // Null unless exactly one row is selected, including when nothing is selected.
        return (indices.length == 1) ? getItemsView().get(indices[0]) : null;
    }

    /**
     * Removes the item at the specified zero-based index.  The items after the removed item have their
     * index decremented by 1.
     *
     * @param index the index of the item to remove
     * @return the item that was removed
     */
    protected final Object removeItemAt(int index) {
        // Removes from the backing list first and then from the view, keeping both lists in step
        // index for index.
        Object item = items.remove(index);
        removeFromView(index);
        return item;
    }

    /**
     * Inserts the specified item at the given index.  Any items after the
     * inserted item have their indexes incremented by 1.
     *
     * @param item  the item to insert
     * @param index the index to use.  The index must be greater than or equal to
     * zero.  The index should be less than or equal to {@link #getItemCount()}
     */
    protected final void insertItem(Object item, int index) {
        // Same order as removeItemAt: the backing list, then the view, so both hold the same
        // index.
        items.add(index, item);
        insertIntoView(item, index);
    }

    public final void addItem(Object item) {
        insertItem(item, getItemCount());
    }

    /**
     * Returns the live list, not a copy; callers that change it must keep the view in step
     * themselves.
     */
    protected List getItemsView() {
        return items;
    }

    protected List getSelectedItems() {
        int[] indices = getSelectedIndices();
        List selected = new ArrayList(indices.length);
        for (int i : indices) {
            selected.add(items.get(i));
        }
        return selected;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        refreshView();
    }

    /**
     * Enables or disables the Edit, Delete, and Sort Up/Down buttons, based
     * on the state of the list.
     */
    @Override
    protected void updateState() {
        int[] indices = getSelectedIndices();

        if (hasEditSection()) {
            boolean canEdit = (indices.length == 1);
            getEditSection().setEnabled(canEdit);
        }
        if (hasDeleteSection()) {
            boolean canDelete = (indices.length > 0);
            getDeleteSection().setEnabled(canDelete);
        }

        // With no selection, isContiguous is expected to return false, so indices[0] below is
        // never read on an empty array.
        boolean contiguous = isContiguous(indices);
        boolean canSortUp = contiguous && indices[0] > 0;
        boolean canSortDown = contiguous && indices[indices.length - 1] < (getItemCount() - 1);

        if (hasSortSection()) {
            // The sort section takes "up" and the reorder section takes "down".
            getSortSection().setEnabled(canSortUp);
            getReorderSection().setEnabled(canSortDown);
        }
    }

    protected void selectLastItem() {
        // On an empty list the index is -1, and selectClamped then selects nothing.
        selectClamped(getItemCount() - 1, true);
    }

    protected void selectFirstItem() {
        if (getItemCount() > 0) {
            selectClamped(0, true);
        }
    }

    @Override
    protected void onDelete() {
        if (!confirmDelete(getSelectedIndices().length > 1)) {
            return;
        }
        removeSelectedItems();
        onReload();
    }

    protected void removeSelectedItems() {
        int[] indices = getSelectedIndices();

        // After the loop this holds the lowest removed index, so the row that moved into that slot
        // gets selected; for example, removing 2 and 5 from 7 rows selects the item now at 2.
        int index = -1;
        // work backwards to prevent having to shift indices
        for (int i = indices.length - 1; i >= 0; --i) {
            index = indices[i];
            removeItemAt(index);
        }
        if (index > -1) {
            // Clamped because removing the tail leaves that index past the end.
            selectClamped(index, true);
        }
    }

    @Override
    protected void onSortUp() {
        int[] indices = getSelectedIndices();

        if (!isContiguous(indices) || indices[0] == 0) {
            return;
        }
        int leadSelection = getLeadIndex();
        // Ascending order: each item moves into the slot just freed by the item above it. For
        // example, rows 3 and 4 become 2 and 3.
        for (int index : indices) {
            Object item = removeItemAt(index);
            int newIndex = index - 1;
            insertItem(item, newIndex);
            // Passing false adds to the selection instead of replacing it, so the whole moved
            // block stays selected.
            selectClamped(newIndex, false);
        }
        // move the lead selection up along with the items
        if (leadSelection > -1) {
            setLeadIndex(leadSelection - 1);
        }
        onReload();
    }

    @Override
    protected void onSortDown() {
        int[] indices = getSelectedIndices();

        if (!isContiguous(indices) || indices[indices.length - 1] == (getItemCount() - 1)) {
            return;
        }
        int leadSelection = getLeadIndex();
        // Descending order mirrors onSortUp, so a moved item never lands on a row that has not
        // moved yet.
        for (int i = indices.length - 1; i >= 0; --i) {
            int index = indices[i];
            Object item = removeItemAt(index);
            int newIndex = index + 1;
            insertItem(item, newIndex);
            selectClamped(newIndex, false);
        }
        // move the lead selection down along with the items
        if (leadSelection > -1) {
            setLeadIndex(leadSelection + 1);
        }
        onReload();
    }

    private void selectClamped(int index, boolean value) {
        // Caps the index at the last row; on an empty list it becomes -1 and nothing is selected.
        index = Math.min(index, getItemCount() - 1);
        if (index > -1) {
            setIndexSelected(index, value);
        }
    }
}
