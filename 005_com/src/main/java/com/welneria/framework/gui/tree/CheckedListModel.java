package com.welneria.framework.gui.tree;

import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListSelectionModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model over a fixed list of items, shown in a check box list; the checked items are read
 * from the check box selection of that list.
 */
public class CheckedListModel extends AbstractListModel {
    private final List items;
    private final CheckBoxList checkBoxList;

    public CheckedListModel(List items, CheckBoxList checkBoxList) {
        this.items = items;
        this.checkBoxList = checkBoxList;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public Object getElementAt(int index) {
        return items.get(index);
    }

    /**
     * The checked items in list order; empty when nothing is checked.
     */
    public List getCheckedElements() {
        List checked = new ArrayList();
        CheckBoxListSelectionModel selection = checkBoxList.getCheckBoxListSelectionModel();
        for (int i = 0; i < items.size(); i++) {
            if (selection.isSelectedIndex(i))
                checked.add(items.get(i));
        }
        return checked;
    }
}
