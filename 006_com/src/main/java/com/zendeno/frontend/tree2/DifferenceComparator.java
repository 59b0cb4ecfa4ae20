/*
 * A row comparator for ComparisonTableModel that sorts the Difference column by each row's change
 * against its baseline. The change is compared either as a raw difference or as a ratio,
 * optionally by absolute value, and the result is reversed for descending order. Every other
 * column falls back to the base RowComparator.
 */
package com.zendeno.frontend.tree2;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.i.a.table.RowComparator;
import com.zendeno.session.view.TrackingView;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.chart.options.OrderMode;

import java.util.Map;

class DifferenceComparator extends RowComparator
{
    final ComparisonTableModel model;

    DifferenceComparator(ComparisonTableModel tableModel)
    {
        super(tableModel);
        model = tableModel;
    }

    @Override
    public int compare(Object row1, Object row2)
    {
        if (model.getSortColumn() == ComparisonTableModel.DIFFERENCE_COLUMN)
        {
            // The baseline map is looked up with the row objects themselves, relying on the
            // equality-keyed map in the model.
            Map items = model.getSizeStat();
            HeapItemSummary item1 = (HeapItemSummary) items.get(row1);
            HeapItemSummary item2 = (HeapItemSummary) items.get(row2);
            long value1 = model.getSelfValue(row1);
            long value2 = model.getSelfValue(row2);
            long metric1 = item1 == null ? 0 : model.getMetric(item1);
            long metric2 = item2 == null ? 0 : model.getMetric(item2);
            // A row without a baseline is compared against a base of 0, so its whole value counts
            // as the difference.
            long diff1 = value1 - metric1;
            long diff2 = value2 - metric2;
            int result;
            TrackingView countMode = model.getCountMode();
            OrderMode orderMode = countMode.getOrderMode();
            if (countMode.getDifferenceOrder() == DifferenceDisplayType.VALUES)
            {
                if (orderMode == OrderMode.ABSOLUTE)
                {
                    // For example, diffs of -50 and 30 in ascending order put 30 first by absolute
                    // value and -50 first when signed.
                    result = compareLong(Math.abs(diff1), Math.abs(diff2));
                }
                else
                {
                    result = compareLong(diff1, diff2);
                }
            }
            else
            {
                // Other display types sort by relative change; for example, a diff of 20 on a base
                // of 100 gives 0.2.
                float ratio1 = ratio(metric1, diff1);
                float ratio2 = ratio(metric2, diff2);
                if (orderMode == OrderMode.ABSOLUTE)
                {
                    result = compareFloat(Math.abs(ratio1), Math.abs(ratio2));
                }
                else
                {
                    result = compareFloat(ratio1, ratio2);
                }
            }

            // Descending order flips the sign of whichever comparison was chosen.
            return result * (model.isSortDescending() ? -1 : 1);
        }
        else
        {
            return super.compare(row1, row2);
        }
    }

    // relative change; a change from zero counts as infinite
    private float ratio(long metric1, long diff1)
    {
        // Any nonzero diff on a zero base gives positive infinity whatever its sign; for example,
        // base 0 with diff -5 also gives infinity.
        if (metric1 == 0 && diff1 == 0)
            return 0f;
        else if (metric1 == 0)
            return Float.POSITIVE_INFINITY;
        else
            return 1.0f * diff1 / metric1;
    }
}
