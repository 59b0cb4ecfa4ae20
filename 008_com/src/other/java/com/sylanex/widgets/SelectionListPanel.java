/*
 * Keeps an ordered list of items behind a list-editor panel and edits it on the panel's commands,
 * while subclasses supply the view: selection, focus, hit testing and per-insert and per-removal
 * notifications. Structural changes made here go through removeItemAt and addItemAt so the view
 * stays in step with the list. Removal works on all selected indices; moving shifts a contiguous
 * selected block by one. Button and menu enablement follow the selection count and position.
 */
package com.sylanex.widgets;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public abstract class SelectionListPanel<E> extends ListEditorPanel {
    private List<E> items;

    protected SelectionListPanel(Component owner) {
        super(owner);
    }

    protected abstract void onItemsChanged();

    public void setItems(List<? extends E> items) {
        // The items are copied into the owned list, so later changes to the argument do not affect
        // it; only onItemsChanged is notified, not the per-item hooks.
        this.items.clear();
        this.items.addAll(items);
        onItemsChanged();
        updateButtons();
    }

    /**
     * A snapshot; changes to it do not reach the panel.
     */
    public List<E> getItemsCopy() {
        return new ArrayList<E>(items);
    }

    public int itemCount() {
        return items.size();
    }

    public void copyItemsInto(List<E> dest) {
        // dest is cleared first, so its earlier contents are lost.
        dest.clear();
        dest.addAll(items);
    }

    protected abstract int getFocusIndex();

    protected abstract void setFocusIndex(int index);

    protected abstract int[] getSelectedIndices();

    protected abstract void onItemRemoved(int index);

    protected abstract void onItemInserted(E item, int index);

    protected abstract int indexAt(Point point);

    protected abstract void setIndexSelected(int index, boolean select);

    @Override
    protected void initialize() {
        // The list exists before the inherited setup runs, so overrides reached from it see an
        // empty list rather than null.
        items = new ArrayList<E>();
        super.initialize();
    }

    @Override
    protected boolean isOnItem(Point p) {
        // A hit toggles that index: with {2, 4} selected, clicking index 4 deselects it and
        // clicking 3 selects it; a miss (-1) changes nothing and returns false.
        int index = indexAt(p);
        if (index != -1) {
            boolean selected = true;
            for (int selIndex : getSelectedIndices()) {
                if (selIndex == index) {
                    selected = false;
                    break;
                }
            }
            setIndexSelected(index, selected);
            return true;
        }
        return false;
    }

    public E getSelectedItem() {
        int[] indices = getSelectedIndices();
        // None or several selected both give null.
        if (indices.length != 1) return null;
        return getItems().get(indices[0]);
    }

    protected final E removeItemAt(int index) {
        // The list changes before the hook, so onItemRemoved sees the list without the item.
        E item = items.remove(index);
        onItemRemoved(index);
        return item;
    }

    protected final void addItemAt(E item, int index) {
        items.add(index, item);
        onItemInserted(item, index);
    }

    protected final void addItem(E item) {
        addItemAt(item, itemCount());
    }

    protected List<E> getItems() {
        return items;
    }

    protected List<E> getSelectedItems() {
        int[] indices = getSelectedIndices();
        List<E> selected = new ArrayList<E>(indices.length);
        for (int i : indices)
            selected.add(items.get(i));
        return selected;
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        onItemsChanged();
    }

    @Override
    protected void updateButtons() {
        // Edit needs exactly one selection and remove at least one. Move up needs a contiguous
        // block not starting at 0, and move down one not ending at the last index; with 5 items,
        // {1, 2} enables both and {3, 4} only up.
        int[] indices = getSelectedIndices();
        if (hasEditButton()) {
            boolean enabled = indices.length == 1;
            getEditButton().setEnabled(enabled);
            getEditMenuItem().setEnabled(enabled);
        }
        if (hasRemoveButton()) {
            boolean enabled = indices.length > 0;
            getRemoveButton().setEnabled(enabled);
            getRemoveMenuItem().setEnabled(enabled);
        }

        boolean contiguous = isContiguous(indices);
        boolean enableUp = contiguous && indices[0] > 0;
        boolean enableDown = contiguous && indices[indices.length - 1] < itemCount() - 1;
        if (hasMoveButtons()) {
            getUpButton().setEnabled(enableUp);
            getUpMenuItem().setEnabled(enableUp);
            getDownButton().setEnabled(enableDown);
            getDownMenuItem().setEnabled(enableDown);
        }
    }

    protected void selectLast() {
        selectIndex(itemCount() - 1, true);
    }

    protected void selectFirst() {
        if (itemCount() > 0) {
            selectIndex(0, true);
        }
    }

    @Override
    protected void onRemove() {
        // The flag tells the confirmation whether several items go; declining leaves the list
        // untouched.
        if (!confirmDelete(getSelectedIndices().length > 1)) return;

        removeSelectedItems();
        onShown();
    }

    protected void removeSelectedItems() {
        int[] indices = getSelectedIndices();
        int lastRemoved = -1;
        // Removing from the highest index down keeps the lower indices valid. With ascending
        // indices lastRemoved ends as the lowest, so removing {2, 3} from 4 items selects index 2,
        // clamped to 1.
        for (int i = indices.length - 1; i >= 0; --i) {
            int index = lastRemoved = indices[i];
            removeItemAt(index);
        }

        if (lastRemoved > -1) {
            selectIndex(lastRemoved, true);
        }
    }

    @Override
    protected void onMoveUp() {
        int[] indices = getSelectedIndices();
        if (isContiguous(indices) && indices[0] != 0) {
            int focus = getFocusIndex();

            // Each item swaps with its predecessor in ascending order: block {2, 3} becomes {1, 2}
            // and the item from 1 ends at 3.
            for (int index : indices) {
                E item = removeItemAt(index);
                index -= 1;
                addItemAt(item, index);
                selectIndex(index, false);
            }

            if (focus > -1) {
                // Focus moves with the block; -1 means no focused row.
                setFocusIndex(focus - 1);
            }

            onShown();
        }
    }

    @Override
    protected void onMoveDown() {
        int[] indices = getSelectedIndices();
        if (isContiguous(indices) && indices[indices.length - 1] != itemCount() - 1) {
            int focus = getFocusIndex();

            // Descending order so each item moves into a slot the block has not yet used: {2, 3}
            // becomes {3, 4}.
            for (int i = indices.length - 1; i >= 0; --i) {
                int index = indices[i];
                E item = removeItemAt(index);
                index += 1;
                addItemAt(item, index);
                selectIndex(index, false);
            }

            if (focus > -1) {
                setFocusIndex(focus + 1);
            }

            onShown();
        }
    }

    private void selectIndex(int index, boolean select) {
        // Clamps to the last index; on an empty list, or for a negative index, min is at most -1
        // and nothing is selected.
        int min = Math.min(index, itemCount() - 1);
        if (min > -1)
            setIndexSelected(min, select);
    }
}
