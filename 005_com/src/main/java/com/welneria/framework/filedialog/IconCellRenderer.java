/*
 * Renders each list row as the item's name, with the icon returned by the owning dialog's
 * getCredentials.
 */
package com.welneria.framework.filedialog;

import com.welneria.framework.gui.quicksearch.ListRendererBase;

import java.awt.Component;

import javax.swing.JList;

public class IconCellRenderer extends ListRendererBase {
    private AbstractFileDialog dialog;

    public IconCellRenderer(AbstractFileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Values must implement Named; the base renderer is given the name string rather than the
        // item.
        Named item = (Named) value;
        super.getListCellRendererComponent(list, item.getName(), index, isSelected, cellHasFocus);
        setIcon(dialog.getCredentials());
        return this;
    }
}
