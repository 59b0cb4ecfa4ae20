package com.welneria.framework.gui.quicksearch;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer label used for the searchable cells of lists. It remembers the row it is
 * prepared for, and drops the search highlight when it moves to another row.
 * Subclasses may set the shared {@code noFocusBorder} (the padding of unfocused cells).
 */
public class TableCellRendererBase extends DefaultListCellRenderer {

    private JList<?> list;
    private int row = -1;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        prepareForRow(list, index);
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    /**
     * Called before the cell for the given row is set up; a highlight left from another row is
     * dropped.
     */
    public void prepareForRow(JList<?> list, int row) {
        if (this.list != list || this.row != row) {
            clearHighlight();
        }
        this.list = list;
        this.row = row;
    }

    public void clearHighlight() {
        repaint();
    }
}
