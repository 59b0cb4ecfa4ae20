package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.classpath.ScriptEntry;

import javax.swing.JTable;

/**
 * The cell renderer of the scripts table.
 */
public class ScriptCellRenderer extends HighlightTableCellRenderer {

    /**
     * Styles the label before displaying.
     *
     * @param table      display table for this renderer
     * @param value      value of the cell to be rendered
     * @param isSelected true if this cell is selected
     * @param hasFocus   true if this cell has focus
     * @param row        row number of the table
     * @param column     column number of the table
     */
    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected,
                                        boolean hasFocus,
                                        int row, int column) {
        // For SCRIPT cells the value is the ScriptEntry itself. It is swapped for its display
        // text, and the label is greyed out when the script is disabled. Other values pass through
        // unchanged.
        if (value instanceof ScriptEntry) {
            ScriptEntry script = (ScriptEntry) value;
            this.setEnabled(script.isEnabled());
            value = script.getDisplayText();
        }
        super.customizeStyledLabel(table,
                                   value,
                                   isSelected,
                                   hasFocus,
                                   row,
                                   column);
    }
}
