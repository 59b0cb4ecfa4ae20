/*
 * Draws TreeViewMode entries as the default list-cell text with the mode's icon beside it, placed
 * 8 pixels apart.
 */
package com.zendeno.frontend.tree.view;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class TreeViewModeRenderer extends DefaultListCellRenderer
{
    final TreeViewModeComboBox comboBox;

    TreeViewModeRenderer(TreeViewModeComboBox comboBox)
    {
        super();
        this.comboBox = comboBox;
        setIconTextGap(8);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // With a null list the default text and colors are not refreshed, but the icon still is.
        // value must be a non-null TreeViewMode, or the cast or getIcon fails.
        if (list != null) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        TreeViewMode mode = (TreeViewMode) value;
        setIcon(mode.getIcon());
        return this;
    }
}
