/*
 * Renders table cells that hold Long byte sizes, formatting them with ValueFormatter in the
 * configured SizeScale (automatic by default) and then passing the text to the framework's label
 * renderer. Null cells are passed through unchanged. Any non-null value must be a Long for the
 * cast to succeed.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.TableUtils;
import com.zendeno.display.units.SizeScale;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import javax.swing.JTable;

public class SizeCellRenderer extends TableUtils.LabelCellRenderer {

    private SizeScale unitMode = SizeScale.AUTOMATIC;

    public SizeCellRenderer() {
        super(4, false, true);
    }

    public void setUnitMode(SizeScale unitMode) {
        this.unitMode = unitMode;
    }

    @Override
    protected void customizeStyledLabel(JTable table,
                                        Object value,
                                        boolean isSelected,
                                        boolean hasFocus,
                                        int row,
                                        int col) {
        if (value != null) {
            StringBuilder builder = new StringBuilder();
            // The scale chosen by the formatter is discarded, because only the text is needed
            // here.
            ValueFormatter.appendValue(builder, (Long) value, StatisticsUnit.SIZE, unitMode);
            value = builder.toString();
        }

        super.customizeStyledLabel(table, value, isSelected, hasFocus, row, col);
    }
}
