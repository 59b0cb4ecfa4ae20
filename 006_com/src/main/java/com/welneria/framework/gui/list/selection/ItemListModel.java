/*
 * Adds to the default list model a way to repaint one changed row.
 */
package com.welneria.framework.gui.list.selection;

import javax.swing.DefaultListModel;

public class ItemListModel extends DefaultListModel {

    public void fireItemChanged(int index) {
        fireContentsChanged(this, index, index);
    }
}
