/*
 * Supplies a table column that shows the retained size of each object group in an object set view,
 * using a renderer that formats the size with the view's size format. The column passes the whole
 * row item through as its cell value, so that sorting and rendering can both read the group's
 * retained size, instance count and exactness flag.
 */
package com.zendeno.frontend.objectset.column;

import com.welneria.framework.gui.StyledRenderers;
import com.welneria.framework.gui.table.CellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.heap.SizeEntry;
import com.zendeno.frontend.stacktrace.DurationFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.base.table.column.AbstractColumn;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.content.objectset.ObjectSetView;
import com.zendeno.frontend.views.heapwalker.overview.ObjectSetHeader;

import javax.swing.JTable;

public class RetainedSizeColumn extends AbstractColumn {

    public RetainedSizeColumn(ObjectSetView objectSetView) {
        super(HeapWalkerMessages.getString("retained.size.column"), objectSetView);
        // The {0} placeholder in the tooltip text is filled with the retained size link label from
        // the object set header, so the text names the link the user has to click.
        setDescription(HeapWalkerMessages.buildHtml("retained.size.column", "Apart from the values for primitive arrays, all retained sizes are lower bounds. The algorithm is much faster than for a precise calculation and good enough in most cases.<p>If you need the exact retained size on a per-class basis, make a new object set with the class of interest and click on the \"{0}\" link in the object set description at the top.</p>").format(ObjectSetHeader.RETAINED_SIZE_LINK));
    }

    @Override
    public Object getValue(HeapItem o) {
        // Returns the row item itself rather than a number, because the renderer casts it to
        // ObjectGroup and reads the size, the count and the exactness there.
        return o;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        return new RetainedSizeRenderer();
    }

    @Override
    protected int getPreferredWidth() {
        return 140;
    }

    @Override
    public int compare(HeapItem o1, HeapItem o2) {
        // Sorts by retained size in ascending order. Both items must be ObjectGroup instances, or
        // the casts throw ClassCastException.
        return Longs.compare(((ObjectGroup)o1).getRetainedSize(), ((ObjectGroup)o2).getRetainedSize());
    }


    private class RetainedSizeRenderer extends StyledRenderers.AlignedRenderer {
        private RetainedSizeRenderer() {
            super(4, false, true);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            ObjectGroup item = (ObjectGroup)value;
            // Null cells and summary rows are rendered as an empty string instead of a size.
            if (item == null || item instanceof SizeEntry.Summary)
                super.customizeStyledLabel(table, "", isSelected, hasFocus, row, column);
            else {
                StringBuilder sb = new StringBuilder();
                // marks the retained size of a group that is only a lower bound
                if (item.getInstanceCount() > 1 && !item.isExact())
                    sb.append("\u2265 ");
                // Appends the formatted size after any lower-bound prefix. For example, a
                // non-exact group of 3 instances shows "≥ " followed by its size, while a single
                // instance never gets the prefix.
                DurationFormatter.append(sb, item.getRetainedSize(), StatisticsUnit.SIZE, getObjectSetView().getSizeFormat());
                super.customizeStyledLabel(table, sb.toString(), isSelected, hasFocus, row, column);
            }
        }
    }
}
