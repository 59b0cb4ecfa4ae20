/*
 * Renders a SplitScript cell as its display text, drawn disabled when the script is disabled;
 * other values reach the styled renderer unchanged.
 */
package com.zendeno.frontend.tags.probes.scripts;

import com.welneria.framework.gui.renderers.StyledTableRenderer;
import com.zendeno.config.splitting.SplitScript;

import javax.swing.JTable;

public class ProbeScriptCellRenderer extends StyledTableRenderer {

    @Override
    protected void customizeStyledLabel(JTable table, Object object, boolean isSelected, boolean hasFocus, int row,
                                        int column) {
        // ProbeScriptTableModel returns the SplitScript object itself for the script column, so
        // this branch unpacks it before the base renderer formats the text.
        if (object instanceof SplitScript) {
            SplitScript scriptObject = (SplitScript) object;
            setEnabled(scriptObject.isEnabled());
            object = scriptObject.getDisplayText();
        }
        super.customizeStyledLabel(table, object, isSelected, hasFocus, row, column);
    }
}
