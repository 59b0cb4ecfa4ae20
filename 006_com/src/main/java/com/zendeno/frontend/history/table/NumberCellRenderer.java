/*
 * Renders numeric cells right-aligned and flags the label as numeric for export.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.frontend.FrontendApplication;

import javax.swing.JTable;
import javax.swing.SwingConstants;

class NumberCellRenderer extends StyledCellRenderer {
    NumberCellRenderer() {
        super(SwingConstants.RIGHT, false, true);
        putClientProperty(ExportUtils.NUMERIC_KEY, Boolean.TRUE);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String text;
        // Values must be a Number or null; null shows empty and fractions are truncated by
        // longValue, so 3.7 is formatted as 3.
        if (value == null) {
            text = "";
        }
        else {
            long longValue = ((Number) value).longValue();
            text = FrontendApplication.formatNumber(longValue);
        }
        super.customizeStyledLabel(table, text, isSelected, hasFocus, row, column);
    }
}
