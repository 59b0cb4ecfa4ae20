/*
 * Tree renderer that returns one shared panel for every node. The node text sits above a label
 * with the row index, which is green when the node is selected and grey otherwise.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class TreeCellPanelRenderer extends DefaultTreeCellRenderer {
    JLabel titleLabel = new JLabel();
    JPanel panel = new JPanel();
    JLabel rowLabel = new JLabel();
    final TreeTestFrame owner;

    public TreeCellPanelRenderer(TreeTestFrame frame) {
        this.owner = frame;
        // A grid of zero rows and one column stacks the two labels vertically, each with an equal
        // share of the height.
        this.panel.setLayout(new GridLayout(0, 1));
        this.panel.add(this.titleLabel);
        this.panel.add(this.rowLabel);
        this.rowLabel.setOpaque(true);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (isSelected) {
            this.rowLabel.setBackground(Color.GREEN);
        } else {
            this.rowLabel.setBackground(Color.GRAY);
        }

        // For a DefaultMutableTreeNode this shows its user object's toString, which for a BookInfo
        // is the title. The value must not be null.
        this.titleLabel.setText(value.toString());
        this.rowLabel.setText("row: " + row);
        return this.panel;
    }
}
