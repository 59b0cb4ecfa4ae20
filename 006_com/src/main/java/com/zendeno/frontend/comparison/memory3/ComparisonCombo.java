/*
 * Combo box that lists bookmarks below a placeholder entry at index 0. When the list is replaced,
 * it reselects the previously chosen bookmark if that bookmark equals one in the new list.
 */
package com.zendeno.frontend.comparison.memory3;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComboBox;

import com.zendeno.core.model.Bookmark;

public class ComparisonCombo extends JComboBox
{
    public ComparisonCombo()
    {
        resetItems();
        setRenderer(new ComparisonItemRenderer());
    }

    public void setItems(LinkedList items)
    {
        // Remember the choice before the reset; the placeholder string is not a Bookmark and
        // yields null.
        Object selectedItem = getSelectedItem();
        Bookmark selected = (selectedItem instanceof Bookmark) ? (Bookmark) selectedItem : null;
        resetItems();

        for (Iterator iterator = items.iterator(); iterator.hasNext();)
        {
            Bookmark bookmark = (Bookmark) iterator.next();
            addItem(bookmark);
            if (bookmark.equals(selected))
                setSelectedItem(bookmark);
        }

    }

    public void resetItems()
    {
        removeAllItems();
        addItem("[Choose one]");
    }

    public Bookmark getSelectedComparisonItem()
    {
        // Index 0 always holds the placeholder, so it reads as no selection.
        if (getSelectedIndex() == 0)
            return null;
        else
            return (Bookmark) getSelectedItem();
    }
}
