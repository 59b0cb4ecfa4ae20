/*
 * Orders metric table rows by the owning model's current sort column, reading names and values
 * back through that model.
 */
package com.zendeno.frontend.i.a.table;

import java.util.Comparator;

public class RowComparator implements Comparator
{
    final AbstractMetricTableModel owner;

    public RowComparator(AbstractMetricTableModel treeTableModel)
    {
        owner = treeTableModel;
    }

    @Override
    public int compare(Object a, Object b)
    {
        // Names compare in ascending order, while self and total values compare largest first
        // through compareLong. The descending flag then flips either result.
        int result = 0;
        switch (owner.getSortColumn()) {
            case AbstractMetricTableModel.COL_NAME: {
                String ra = owner.getRowName(a);
                String rb = owner.getRowName(b);
                if (ra != null && rb != null) {
                    result = ra.compareTo(rb);
                }
                else {
                    // A null name on either side makes the two rows equal.
                    return 0;
                }
                break;
            }
            case AbstractMetricTableModel.COL_SELF:
                result = compareLong(owner.getSelfValue(a), owner.getSelfValue(b));
                break;

            case AbstractMetricTableModel.COL_TOTAL:
                result = compareLong(owner.getTotalValue(a), owner.getTotalValue(b));
                break;

            // Any other column leaves result at 0.
            default:
                break;
        }

        // Example: self values 10 and 5 give -1, so 10 comes first; with descending sort the
        // result becomes 1.
        return result * (owner.isSortDescending() ? -1 : 1);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this;
    }

    /**
     * compareInt, compareLong and compareFloat share the same reversed order; for floats, a NaN on
     * either side yields 0.
     */
    protected int compareInt(int i, int j)
    {
        if (i > j) {
            return -1;
        }
        else if (i < j) {
            return 1;
        }
        else {
            return 0;
        }
    }

    protected int compareLong(long l1, long l2)
    {
        if (l1 > l2) {
            return -1;
        }
        else if (l1 < l2) {
            return 1;
        }
        else {
            return 0;
        }
    }

    protected int compareFloat(float f1, float f2)
    {
        if (f1 > f2) {
            return -1;
        }
        else if (f1 < f2) {
            return 1;
        }
        else {
            return 0;
        }
    }
}
