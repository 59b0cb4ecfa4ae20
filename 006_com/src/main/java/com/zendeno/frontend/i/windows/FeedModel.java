/*
 * Holds the FeedEntry rows and the current selection behind a DataFeedPanel's combo box. reset()
 * clears the rows, then calls the subclass's addDefaultItem and selects row 0; populate adds
 * further statistics through addItemIfAbsent. getElementAt also tells the owner's renderer whether
 * the requested row closes its tree branch.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.stats.AbstractStatistic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public abstract class FeedModel extends AbstractListModel implements ComboBoxModel
{
    private final List items = new ArrayList();
    private Object selectedItem;
    final DataFeedPanel owner;

    protected FeedModel(DataFeedPanel owner)
    {
        super();
        this.owner = owner;
    }

    public int getSize()
    {
        return items.size();
    }

    protected abstract void populate();

    protected abstract void addDefaultItem();

    protected List getItems()
    {
        return items;
    }

    /**
     * Side effect: sets the shared renderer's lastItem flag for this index, and TreeLineIcon reads
     * that flag when it draws, so the flag always belongs to the row fetched most recently.
     */
    public Object getElementAt(int index)
    {
        owner.renderer.setLastItem(isLastIndex(index));
        return items.get(index);
    }

    /**
     * Stores any object without checking that it is in the list, and fires no change event.
     */
    public void setSelectedItem(Object anItem)
    {
        selectedItem = anItem;
    }

    public Object getSelectedItem()
    {
        return selectedItem;
    }

    protected boolean isLastIndex(int index)
    {
        return index == items.size() - 1;
    }

    /**
     * Returns false and adds nothing if an entry already holds the same statistic object.
     * Otherwise it inserts at index and shifts later rows down, so index must be between 0 and the
     * current size.
     */
    protected boolean addItemIfAbsent(AbstractStatistic s, String displayName, int index)
    {
        synchronized (items)
        {
            for (Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                FeedEntry fe = (FeedEntry) iterator.next();
                if (fe.value == s) return false;
            }

            items.add(index, new FeedEntry(s, displayName, false));
            fireIntervalAdded(this, index, index);
            return true;
        }
    }

    /**
     * Example: with 5 rows it removes them and fires interval 0..4, then adds the default row or
     * rows and selects row 0. addDefaultItem must add at least one item, or items.get(0) throws.
     */
    public void reset()
    {
        synchronized (items)
        {
            int size = items.size();
            if (size > 0)
            {
                items.clear();
                fireIntervalRemoved(this, 0, size - 1);
            }

            addDefaultItem();
            selectedItem = items.get(0);
        }
    }
}
