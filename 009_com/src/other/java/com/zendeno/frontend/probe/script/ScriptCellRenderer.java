/*
 * Renders script table cells: a script entry is shown by its display text, and the label is greyed
 * when the entry is disabled. Any other value goes to the base renderer unchanged.
 */
package com.zendeno.frontend.probe.script;

import com.welneria.framework.gui.renderers.StyledLabelRenderer;
import com.zendeno.script.ConditionalScriptConfig;

import javax.swing.JTable;

public class ScriptCellRenderer extends StyledLabelRenderer {
    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
        if (value instanceof ConditionalScriptConfig) {
            ConditionalScriptConfig scriptEntry = (ConditionalScriptConfig) value;
            setEnabled(scriptEntry.isEnabled());
            value = scriptEntry.getDisplayText();
        }
        super.customizeStyledLabel(table, value, selected, focus, row, column);
    }
}
