/*
 * Table cell renderer that turns a value into text with formatValue before the inherited label
 * renderer draws it, so drawn cells and direct formatValue callers get the same text.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.frontend.d.b.grid.TextCellRenderer;

import javax.swing.JTable;

import org.openjdk.jmc.common.IDisplayable;

public class CellRenderer extends TableUtils.LabelCellRenderer implements TextCellRenderer {

    public CellRenderer() {
        super(4, false, true);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean focused, int row, int column) {
        super.customizeStyledLabel(table, formatValue(value), isSelected, focused, row, column);
    }

    @Override
    public String formatValue(Object value) {
        // Displayable values format themselves with the "auto" setting, Long values go through
        // NumberFormatter, null becomes an empty string, and anything else uses String.valueOf.
        if (value instanceof IDisplayable) {
            return ((IDisplayable) value).displayUsing("auto");
        }
        if (value instanceof Long) {
            return NumberFormatter.formatLong((long) (Long) value);
        }
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }
}
