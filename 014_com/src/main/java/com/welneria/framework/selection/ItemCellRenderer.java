/*
 * Draws each list entry as its Named name next to the owning dialog's icon, letting the
 * quick-search list renderer handle the text.
 */
package com.welneria.framework.selection;

import com.welneria.framework.gui.quicksearch.QuickSearchListRenderer;

import java.awt.Component;

import javax.swing.JList;

public class ItemCellRenderer extends QuickSearchListRenderer {

    private SelectionDialog dialog;

    public ItemCellRenderer(SelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Every value must be Named, and only its name string reaches the superclass; setIcon runs
        // afterwards, so the dialog's icon is the one shown.
        super.getListCellRendererComponent(list, ((Named) value).getName(), index, isSelected, cellHasFocus);
        setIcon(dialog.getIcon());
        return this;
    }
}
