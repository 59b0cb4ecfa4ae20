/*
 * Table column that shows the retained size of each class row in a FilteredInspectionPage. The
 * cell value is the row object itself, which the private renderer formats as a size. Sorting
 * compares retained sizes, and package group rows render blank.
 */
package com.zendeno.frontend.inspection.view.table;

import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.widgets.format.ValueKind;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.views.common.table.columns.PageColumn;
import com.zendeno.frontend.inspection.view.FilteredInspectionPage;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class RetainedSizeColumn extends PageColumn {
    public RetainedSizeColumn(FilteredInspectionPage page) {
        super("Retained Size", page);
        setDescription(
            "Apart from the values for primitive arrays, all retained sizes are lower bounds. " +
            "The algorithm is much faster than for a precise calculation and good enough " +
            "in most cases.<p>If you need the exact retained size on a per-class basis, " +
            "make a new object set with the class of interest and click on the " +
            "\"Calculate retained and deep sizes\" link in the object set description at the top.</p>");
    }

    @Override
    public Object getValue(ObjectStats stats) {
        // Returning the whole row instead of a number lets the renderer check the row's type,
        // instance count and exactness flag as well as its size.
        return stats;
    }

    @Override
    protected ColumnSortType getSortType() {
        // Paired with compareValues below, which orders rows by retained size instead of by the
        // row objects returned as values.
        return ColumnSortType.CUSTOM;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new SizeCellRenderer();
    }

    @Override
    protected int getPreferredWidth() {
        return 140;
    }

    @Override
    public int compareValues(ObjectStats stats1, ObjectStats stats2) {
        // Both rows are cast to ClassRef. For example, sizes 200 and 1000 compare as negative, so
        // 200 comes first in ascending order.
        return Longs.compare(((ClassRef) stats1).getRetainedSize(), ((ClassRef) stats2).getRetainedSize());
    }

    private class SizeCellRenderer extends TableSupport.StyledCellRenderer {
        private SizeCellRenderer() {
            super(SwingConstants.RIGHT, false, true);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int vRow, int row) {
            ClassRef ref = (ClassRef) value;
            // Null values and package group rows get an empty string, so groups show no size.
            if (ref != null && !(ref instanceof ItemGroup.PackageGroup)) {
                StringBuilder builder = new StringBuilder();
                // Only a lower bound unless the retained size was calculated exactly
                if (ref.getInstanceCount() > 1 && !ref.isRetainedSizeExact()) {
                    // For example, a class with 3 instances whose size is not exact shows "≥ "
                    // before the size. A single instance, or an exact size, shows the plain size.
                    builder.append("\u2265 ");
                }
                // The size is appended after any prefix and formatted as a SIZE value with the
                // format settings of the view that owns this column.
                ValueFormatter.appendValue(builder, ref.getRetainedSize(),
                    ValueKind.SIZE, RetainedSizeColumn.this.getView().getFormatSettings());
                super.customizeStyledLabel(table, builder.toString(),
                    isSelected, hasFocus, vRow, row);
            } else {
                super.customizeStyledLabel(table, "",
                    isSelected, hasFocus, vRow, row);
            }
        }
    }
}
