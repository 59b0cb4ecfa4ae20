/*
 * Wraps one value as a checkable tree item: the label comes from the value's toString, one icon
 * serves the open, closed and leaf states, and a flag holds the check state. Static helpers build
 * items from a list of values plus a list of checked values, and collect the checked values back
 * out. setSelected records the new state and fires the owning tree's change event only when the
 * state really changed. The recursive argument has no effect, since these items report that they
 * do not expand.
 */
package com.app.ui.tree;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * CheckableItem based on a value. The label is computed using the toString
 * method and a fixed icon is used.
 * 
 */
public class ValueItem<T> implements CheckableItem
{
    /**
     * Gives a read-only view of count copies of one icon without building an array, e.g.
     * repeatIcon(icon, 3) as the icons argument gives every item the same icon.
     */
    public static List<Icon> repeatIcon(final Icon icon, final int count)
    {
        return new AbstractList<Icon>() {
            public Icon iconAt(int i)
            {
                return icon;
            }

            @Override
            public int size()
            {
                return count;
            }

            @Override
            public Icon get(int i)
            {
                return iconAt(i);
            }
        };
    }

    public static <T> List<ValueItem<T>> createItems(List<T> items, List<T> checkedItems, ItemTree tree)
    {
        // A null icon list gives every created item a null icon.
        return createItemsWithIcons(items, (List<Icon>) null, checkedItems, tree);
    }

    public static <T> List<ValueItem<T>> createItemsWithIcons(List<T> items, List<Icon> icons, List<T> checkedItems, ItemTree tree)
    {
        List<ValueItem<T>> list = new ArrayList<ValueItem<T>>(items.size());
        for (int i = 0; i < items.size(); ++i)
        {
            T value = items.get(i);
            // Matching uses contains, so equals decides: values [a, b, c] with checked [b] give
            // only b a ticked box; a non-null icons list must have at least as many entries as
            // items.
            boolean checked = checkedItems.contains(value);
            Icon icon = icons == null ? null : icons.get(i);
            list.add(new ValueItem<T>(tree, value, icon, checked));
        }
        return list;
    }

    public static <T> List<T> getCheckedValues(List<ValueItem<T>> items)
    {
        ArrayList<T> list = new ArrayList<T>();
        // A null list yields an empty result, and the values keep the input order.
        if (items != null)
            for (ValueItem<T> item : items)
                if (item.isSelected())
                    list.add(item.getValue());
        return list;
    }

    private T value;

    private Icon icon;

    private boolean checked;

    private boolean enabled = true;

    private ItemTree tree;

    public ValueItem(ItemTree tree, T value, Icon icon, boolean checked)
    {
        this.tree = tree;
        this.value = value;
        this.icon = icon;
        this.checked = checked;
    }

    public Icon getOpenIcon()
    {
        return icon;
    }

    public Icon getClosedIcon()
    {
        return icon;
    }

    public Icon getLeafIcon()
    {
        return icon;
    }

    public String getLabel()
    {
        return getValue().toString();
    }

    public boolean isBold()
    {
        return false;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isExpandable()
    {
        return false;
    }

    public boolean isSelected()
    {
        return checked;
    }

    public void setSelected(boolean selected, boolean recursive)
    {
        // The event fires only on a real change, so setting the same state again notifies no
        // listener.
        boolean changed = checked != selected;
        checked = selected;
        // The tree's updating flag is set on every call, whether or not the state changed;
        // ItemTree.setItems sets it back to false.
        tree.setUpdating(true);
        if (changed)
            tree.fireStateChanged(this);
    }

    public T getValue()
    {
        return value;
    }
}
