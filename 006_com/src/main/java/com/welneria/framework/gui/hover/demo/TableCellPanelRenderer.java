/*
 * Table renderer for the demo that returns one shared panel, with a red border, for every cell.
 * The panel shows the cell's value next to a row-and-column label, which is green when the cell is
 * selected and grey otherwise.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

class TableCellPanelRenderer extends DefaultTableCellRenderer {
    JLabel valueLabel = new JLabel();
    JPanel panel = new JPanel();
    JLabel positionLabel = new JLabel();
    final DemoHost owner;

    public TableCellPanelRenderer(DemoHost host) {
        this.owner = host;
        // BoxLayout axis 0 lays the two labels out side by side.
        this.panel.setLayout(new BoxLayout(this.panel, 0));
        this.panel.add(this.valueLabel);
        this.panel.add(this.positionLabel);
        this.panel.setBorder(new LineBorder(Color.RED));
        // The label must be opaque, or its background colour would not be painted.
        this.positionLabel.setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected) {
            this.positionLabel.setBackground(Color.GREEN);
        } else {
            this.positionLabel.setBackground(Color.GRAY);
        }

        // The value must not be null, because toString is called on it directly.
        this.valueLabel.setText(value.toString());
        this.positionLabel.setText("row: " + row + ", column: " + column);
        return this.panel;
    }
}
