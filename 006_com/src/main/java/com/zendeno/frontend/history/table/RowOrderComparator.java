/*
 * Orders tree rows by the index their row object has in the given data model.
 */
package com.zendeno.frontend.history.table;

import java.util.Comparator;

class RowOrderComparator implements Comparator {
    final MonitorTableModel rowModel;
    final TableViewBase owner;

    RowOrderComparator(TableViewBase owner, MonitorTableModel rowModel) {
        this.owner = owner;
        this.rowModel = rowModel;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 instanceof TableModelAdapter && o2 instanceof TableModelAdapter) {
            // Index difference: indices 5 and 2 give 3, so o1 sorts after o2. Pairs where either
            // side isn't a TableModelAdapter compare as equal.
            return rowModel.indexOf(o1) - rowModel.indexOf(o2);
        }
        return 0;
    }
}
