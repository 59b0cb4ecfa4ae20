/*
 * Renders SplitScript cells as their display text, greyed out through setEnabled when the script
 * is disabled; any other value passes to the base renderer unchanged.
 */
package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.renderers.StyledCellRenderer;
import com.zendeno.config.split.SplitScript;

import javax.swing.JTable;

public class ScriptCellRenderer extends StyledCellRenderer {

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
        // SCRIPT cells receive the SplitScript itself from ScriptTableModel.getValue.
        if (value instanceof SplitScript) {
            SplitScript script = (SplitScript) value;
            setEnabled(script.isEnabled());
            value = script.getDisplayText();
        }
        super.customizeStyledLabel(table, value, selected, focus, row, column);
    }

}
