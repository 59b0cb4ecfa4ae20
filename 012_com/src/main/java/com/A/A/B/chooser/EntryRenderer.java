/*
 * Draws each list row as the entry's name with the icon that the owning dialog supplies.
 */
package com.A.A.B.chooser;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class EntryRenderer extends DefaultListCellRenderer {

    private EntryDialog dialog;

    public EntryRenderer(EntryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus)
    {
        // Passing the name instead of the entry makes the label show getName rather than toString.
        super.getListCellRendererComponent(list, ((Named) value).getName(),
            index, isSelected, cellHasFocus);
        setIcon(dialog.getEntryIcon());
        return this;
    }
}
