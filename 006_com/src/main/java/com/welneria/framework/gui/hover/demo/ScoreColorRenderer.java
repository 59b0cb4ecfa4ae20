/*
 * Table renderer that shows a number in red when it is 30 or less and in black above 30. Anything
 * that is not a Number counts as 0 and is shown in red.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

class ScoreColorRenderer extends DefaultTableCellRenderer {
    final DemoHost owner;

    ScoreColorRenderer(DemoHost host) {
        this.owner = host;
    }

    public void setValue(Object value) {
        Color color;
        int scoreValue = 0;
        if (value instanceof Number) {
            scoreValue = ((Number) value).intValue();
        }

        if (scoreValue > 30) {
            color = Color.BLACK;
        } else {
            color = Color.RED;
        }

        this.setForeground(color);
        // A null value shows as empty text instead of the word null.
        this.setText(value == null ? "" : value.toString());
    }
}
