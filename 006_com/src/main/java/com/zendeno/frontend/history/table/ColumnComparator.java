/*
 * Orders rows by the model's current sort column, flipping the sign of the column's own comparison
 * when the model sorts descending.
 */
package com.zendeno.frontend.history.table;

import java.util.Comparator;

class ColumnComparator implements Comparator {
    final ColumnarTableModel table;

    ColumnComparator(ColumnarTableModel cti) {
        table = cti;
    }

    @Override
    public int compare(Object o1, Object o2) {
        o1 = table.unwrapValue(o1);
        o2 = table.unwrapValue(o2);
        final Column info = table.getColumnInfo(table.getSortColumn());
        // Example: info.compare returns -3; descending turns it into 3, so o1 sorts after o2.
        return (table.isSortDescending() ? -1 : 1) * info.compare(o1, o2);
    }
}
