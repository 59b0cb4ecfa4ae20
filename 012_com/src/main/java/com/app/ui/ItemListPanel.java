package com.app.ui;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * List panel that holds its items and keeps the edit, remove and move
 * controls in step with the selection.
 *
 * @param <E> the type of elements in this list
 */
public abstract class ItemListPanel<E> extends EditableListPanel
{
  private List<E> items;

  protected ItemListPanel(final Component parentComponent)
  {
    super(parentComponent);
  }

  /**
   * Sets the item list and refreshes the state of the UI.
   */
  public void setItems(List<? extends E> items)
  {
    // items is created in initialize, so calling this before initialize throws.
    this.items.clear();
    this.items.addAll(items);
    onItemsChanged();
    refreshState();
  }

  public List<E> getItems()
  {
    // Returns a copy; changes to it do not affect the panel.
    return new ArrayList<E>(items);
  }

  public int getItemCount()
  {
    return items.size();
  }

  /**
   * Replaces the contents of the given list with the items.
   */
  public void copyItemsInto(final List<E> list)
  {
    list.clear();
    list.addAll(items);
  }

  /**
   * Called when a new list of items has been set and after the components
   * have been laid out.
   */
  protected abstract void onItemsChanged();

  protected abstract int getLeadIndex();

  protected abstract void setLeadIndex(int leadIndex);

  /**
   * @return an array of selected element index numbers
   */
  protected abstract int[] getSelectedIndices();

  /**
   * Called just after an item has been removed.
   */
  protected abstract void onItemRemoved(int index);

  /**
   * Called just after an item has been inserted.
   */
   protected abstract void onItemInserted(E item, int index);

  protected abstract int indexAt(Point point);

  /**
   * Changes the selection state of the item at the index.
   */
  protected abstract void setItemSelected(int index, boolean selected);

  protected void initialize()
  {
    // Created here rather than in the constructor; the super constructor may call initialize
    // before this class's field initializers run.
    items = new ArrayList<E>();
    super.initialize();
  }

  /**
   * Determines if a mouse click occurred on one of the items in the list,
   * and toggles that item's selection if so.
   */
  protected boolean isPointOnItem(final Point point)
  {
    int index = indexAt(point);

    if (index == -1)
    {
      // User clicked on non-item
      return false;
    }

    // Deselect if already selected
    boolean select = true;
    // A linear search is enough, since the selection is small.
    for (int i: getSelectedIndices())
    {
      if (i == index)
      {
        select = false;
        break;
      }
    }
    // The second argument here is the selected flag, not the scroll flag that selectItem passes.
    setItemSelected(index, select);
    return true;
  }

  /**
   * Removes the item at the index, then fires an onItemRemoved event.
   */
  protected final E removeItem(final int index)
  {
    E item = items.remove(index);
    onItemRemoved(index);
    return item;
  }

  /**
   * Inserts the item into the specified index, then fires an onItemInserted
   * event.
   */
  protected final void insertItem(final E item, final int index)
  {
    items.add(index, item);
    onItemInserted(item, index);
  }

  /**
   * Adds the item at the bottom of the list, then fires an onItemInserted
   * event.
   */
  protected final void addItem(final E item)
  {
    insertItem(item, getItemCount());
  }

  /**
   * @return the list stored internally by this element list panel.
   */
  protected List<E> getItemList()
  {
    return items;
  }

  /**
   * Lays out the components, then calls onItemsChanged.
   */
  protected void layoutComponents()
  {
    super.layoutComponents();
    onItemsChanged();
  }

  protected void refreshState()
  {
    boolean editable;
    boolean movable;
    boolean removable;

    final int[] selectedIndices = getSelectedIndices();
    if (hasEditButton())
    {
      // The edit control is enabled only for exactly one selected item.
      editable = (selectedIndices.length == 1);
      getEditButton().setEnabled(editable);
      getEditMenuItem().setEnabled(editable);
    }

    removable = (selectedIndices.length > 0);
    getRemoveButton().setEnabled(removable);
    getRemoveMenuItem().setEnabled(removable);

    // isContiguous must return false for an empty array, or selectedIndices[0] throws when nothing
    // is selected.
    movable = isContiguous(selectedIndices);
    boolean hasPrevious = movable && selectedIndices[0] > 0;
    boolean hasNext = movable
      && (selectedIndices[selectedIndices.length - 1] < (getItemCount() - 1));

    getMoveUpButton().setEnabled(hasPrevious);
    getMoveUpMenuItem().setEnabled(hasPrevious);

    getMoveDownButton().setEnabled(hasNext);
    getMoveDownMenuItem().setEnabled(hasNext);
  }

  /**
   * Selects the last item of the list, if any.
   */
  protected void selectLast()
  {
    // On an empty list, the index becomes -1 and selectItem does nothing.
    selectItem(getItemCount() - 1, true);
  }

  /**
   * Selects the first item of the list if one exists.
   * There is no error if the list is empty.
   */
  protected void selectFirst()
  {
    if (getItemCount() > 0)
    {
      selectItem(0, true);
    }
  }

  /**
   * Called when the remove button or its equivalent in a context menu has
   * been invoked.
   */
  protected void onRemove()
  {
    if (!confirmDelete(getSelectedIndices().length > 1))
    {
      // User wants to keep items
      return;
    }

    removeSelectedItems();
    onDataChanged();
  }

  /**
   * Removes the selected items from the list and selects the item that now
   * occupies the position of the first removed item.  If no such item
   * exists, the last item still in the list is selected.
   */
  protected void removeSelectedItems()
  {
    int[] selectedIndices = getSelectedIndices();
    int index = -1;
    // Removes from highest to lowest, so each removal leaves the indices still to be removed
    // unchanged.
    for (int i = selectedIndices.length - 1; i >= 0; i--)
    {
      // Assumes that the selectedIndices array is sorted in increasing order
      index = selectedIndices[i];
      removeItem(index);
    }

    // index ends as the lowest removed position; selectItem clamps it when the removed items were
    // at the end.
    if (index > -1)
    {
      selectItem(index, true);
    }
  }

  /**
   * Does nothing unless the selected items are contiguous.
   *
   * @see #isContiguous
   */
  protected void onMoveUp()
  {
    int[] selectedIndices = getSelectedIndices();
    if (!isContiguous(selectedIndices))
    {
      return;
    }
    
    if (selectedIndices[0] == 0)
    {
      // First item is already selected.  Cannot move.
      return;
    }

    int leadIndex = getLeadIndex();

    int index;
    // Goes in ascending order, so each item moves into the slot just above it, and the item
    // displaced from above ends up below the block.
    for (int selectedIndice : selectedIndices)
    {
      index = selectedIndice;
      E item = removeItem(index);
      insertItem(item, index - 1);
      selectItem(index - 1, false);
    }
    if (leadIndex > -1)
    {
      // The lead index moves with the block, so the anchor of the selection is kept.
      setLeadIndex(leadIndex - 1);
    }
    onDataChanged();
  }

  /**
   * Does nothing unless the selected items are contiguous.
   *
   * @see #isContiguous
   */
  protected void onMoveDown()
  {
    final int[] selectedIndices = getSelectedIndices();
    if (!isContiguous(selectedIndices))
    {
      return;
    }

    if (selectedIndices[selectedIndices.length - 1] == (getItemCount() - 1))
    {
      // Last one is already selected
      return;
    }

    int leadIndex = getLeadIndex();

    // Goes in descending order for the same reason as in onMoveUp, moving the last item first.
    for (int i = selectedIndices.length - 1; i >= 0; i--)
    {
      int index = selectedIndices[i];
      E item = removeItem(index);
      insertItem(item, index + 1);
      selectItem(index + 1, false);
    }
    if (leadIndex > -1)
    {
      setLeadIndex(leadIndex + 1);
    }
    onDataChanged();
  }


  /*
   * The index is limited to the last item; nothing happens if the list
   * is empty.
   */
  private void selectItem(int index, boolean scrollToSelection)
  {
    // Example: with 3 items, index 5 is clamped to 2; with 0 items, it becomes -1 and nothing is
    // selected.
    index = Math.min(index, getItemCount() - 1);
    if (index > -1)
    {
      setItemSelected(index, scrollToSelection);
    }
  }
}
