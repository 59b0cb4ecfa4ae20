package com.welneria.framework.gui.lists;

import com.jidesoft.swing.CheckBoxList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model for a CheckBoxList over a fixed list of items. The check marks are kept by the
 * check box list itself; the checked items are read back from it in list order.
 */
public class CheckBoxListModel<T> extends AbstractListModel<T> {

    private final List<T> items;
    private final CheckBoxList list;

    public CheckBoxListModel(List<T> items, CheckBoxList list) {
        this.items = new ArrayList<T>(items);
        this.list = list;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    public List<T> getCheckedItems() {
        List<T> checkedItems = new ArrayList<T>();
        for (int index : list.getCheckBoxListSelectedIndices()) {
            checkedItems.add(items.get(index));
        }
        return checkedItems;
    }
}
