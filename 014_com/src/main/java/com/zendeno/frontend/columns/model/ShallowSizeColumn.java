/*
 * Table column that shows each heap dump set item's size, right-aligned, and can turn it into a
 * readable size string through its inner renderer. getValue supplies the raw value, and the
 * renderer rewrites it only at paint time, so the column's model value stays the unformatted
 * number.
 */
package com.zendeno.frontend.columns.model;

import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.common.widgets.values.ValueKind;
import com.zendeno.view.config.option.SizeUnit;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ShallowSizeColumn extends ColumnBase
{
    /**
     * The renderer reads this field on every cell paint, so a call to setFormatSize affects cells
     * drawn after it.
     */
    private boolean formatSize = true;

    public ShallowSizeColumn()
    {
        super("Shallow Size");
    }

    @Override
    public Object getValue(HeapDumpSetCollection.Item e)
    {
        return e.getSize();
    }

    @Override
    protected ColumnSortType getType()
    {
        return ColumnSortType.CUSTOM;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer()
    {
        return new SizeRenderer();
    }

    public void setFormatSize(boolean formatSize)
    {
        this.formatSize = formatSize;
    }

    private class SizeRenderer extends TableSupport.StyledCellRenderer
    {
        private SizeRenderer()
        {
            super(SwingConstants.RIGHT, false, true);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (formatSize)
            {
                StringBuilder sb = new StringBuilder();
                // The cast requires the cell value to be a Long.
                long size = (Long) value;
                // Formats with SizeUnit.AUTOMATIC; the resulting text replaces the value handed to
                // the superclass renderer.
                ValueFormatter.appendValue(sb, size, ValueKind.SIZE, SizeUnit.AUTOMATIC);
                value = sb.toString();
            }

            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }
    }
}
