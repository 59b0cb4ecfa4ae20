/*
 * Shows a group's shallow size as the sum of its instance and array sizes, right-aligned and
 * formatted as a memory size with an automatically chosen unit.
 */
package com.zendeno.frontend.heap.objectgroups.columns;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult.ObjectGroupRow;
import com.zendeno.frontend.window.base.SizeFormatter;
import com.zendeno.frontend.window.base.format.ValueType;
import com.zendeno.frontend.table.ColumnType;
import com.sylanex.ui.widgets.StyledRenderers;
import com.sylanex.ui.widgets.table.CellRenderer;

import javax.swing.JLabel;
import javax.swing.JTable;

public class ShallowSizeColumn extends ObjectGroupColumn {

    public ShallowSizeColumn() {
        super("Shallow Size");
    }

    @Override
    public Object getValue(ObjectGroupRow row) {
        // Both parts come from the row's dump set, so a group mixing plain objects and arrays
        // shows one combined total; for example, 1,000 bytes of instances and 500 bytes of arrays
        // give 1,500.
        HeapDumpSetData dumpSet = row.getDumpSet();
        return dumpSet.getInstanceSize() + dumpSet.getArraySize();
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        return new ShallowSizeRenderer();
    }

    private static class ShallowSizeRenderer extends StyledRenderers.LabelRenderer {

        private ShallowSizeRenderer() {
            super(JLabel.RIGHT, false, true);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            StringBuilder buf = new StringBuilder();
            // The value is cast to Long, so getValue's sum must box to a Long; the formatted text
            // then replaces the raw number when the base label renderer draws the cell.
            SizeFormatter.append(buf, (Long) value, ValueType.SIZE, MemoryUnit.AUTOMATIC);
            super.customizeStyledLabel(table, buf.toString(), isSelected, hasFocus, row, column);
        }
    }
}
