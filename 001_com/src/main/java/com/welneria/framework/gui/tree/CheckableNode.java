/*
 * Flat, non-expandable checkbox entry that wraps one object, an optional icon used for every state
 * and a checked flag, and reports changes to its CheckableListModel. The static helpers build node
 * lists from parallel object and icon lists with an initial checked set, and later read the
 * checked objects back.
 */
package com.welneria.framework.gui.tree;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class CheckableNode<T> implements CheckableItem
{
    /**
     * Returns a read-only list of count entries that are all the same icon, without storing
     * copies, and get ignores its index.
     */
    public static List<Icon> repeatIcon(Icon icon, int count)
    {
        return new AbstractList<Icon>()
        {
            public Icon iconAt(int index)
            {
                return icon;
            }

            @Override
            public int size()
            {
                return count;
            }

            @Override
            public Icon get(int index)
            {
                return iconAt(index);
            }
        };
    }

    public static <T> List<CheckableNode<T>> createNodes(List<T> objects,
            List<T> checkedObjects, CheckableListModel model)
    {
        return createNodesWithIcons(objects, null, checkedObjects, model);
    }

    /**
     * Builds one node per object, in order. Icons, when given, are matched by index and need at
     * least as many entries as there are objects. A node starts checked when checkedObjects
     * contains an equal object, so duplicate objects each get their own node with the same state.
     */
    public static <T> List<CheckableNode<T>> createNodesWithIcons(List<T> objects, List<Icon> icons,
            List<T> checkedObjects, CheckableListModel model)
    {
        List<CheckableNode<T>> result = new ArrayList<>(objects.size());
        for (int i = 0; i < objects.size(); i++)
        {
            T object = objects.get(i);
            boolean checked = checkedObjects.contains(object);
            Icon icon = icons == null ? null : icons.get(i);
            result.add(new CheckableNode<>(model, object, icon, checked));
        }
        return result;
    }

    /**
     * Keeps node order and returns an empty list for null input.
     */
    public static <T> List<T> getCheckedObjects(List<CheckableNode<T>> options) {
        ArrayList<T> result = new ArrayList<>();
        if (options != null)
        {
            for (CheckableNode<T> option : options)
            {
                if (option.isChecked())
                {
                    result.add(option.getObject());
                }
            }
        }
        return result;
    }

    private T object;
    private Icon icon;
    private boolean visible = true;
    private boolean checked;
    private CheckableListModel model;

    public CheckableNode(CheckableListModel model, T object, Icon icon, boolean checked)
    {
        this.model = model;
        this.object = object;
        this.icon = icon;
        this.checked = checked;
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public Icon getSelectedIcon()
    {
        return icon;
    }

    @Override
    public Icon getDisabledIcon()
    {
        return icon;
    }

    @Override
    public String getText()
    {
        // Requires a non-null object, whose toString becomes the label.
        return getObject().toString();
    }

    @Override
    public boolean isExpandable()
    {
        return false;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public boolean isSelectable()
    {
        return true;
    }

    public boolean isIndeterminate()
    {
        return false;
    }

    public T getObject()
    {
        return object;
    }

    /**
     * propagate has no effect because a list node has no children. The model is marked modified on
     * every call, but checkStateChanged fires only when the state actually flips.
     */
    @Override
    public void setChecked(boolean checked, boolean propagate)
    {
        boolean notify = this.checked != checked;
        this.checked = checked;
        model.setModified(true);
        if (notify)
        {
            model.checkStateChanged(this);
        }
    }
}
