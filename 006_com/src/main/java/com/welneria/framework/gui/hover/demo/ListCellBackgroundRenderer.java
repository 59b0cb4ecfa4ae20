/*
 * Renderer for the list demo that paints unselected rows white against the list's light grey
 * background. Selected rows keep the default selection colours.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

class ListCellBackgroundRenderer extends DefaultListCellRenderer {
    final ListTestFrame owner;

    ListCellBackgroundRenderer(ListTestFrame frame) {
        this.owner = frame;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (!isSelected) {
            label.setBackground(Color.WHITE);
        }

        return label;
    }
}
