/*
 * Base count-and-size table view that fixes the first two column widths at 400 and 200, leaves all
 * other columns to the superclass, reports 0 for every long value and passes true to the
 * superclass constructor.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.table.SortableTablePanel;
import com.zendeno.frontend.tables.AbstractCountSizeView;

public abstract class AbstractTableColumnView extends AbstractCountSizeView {

    private static final int firstColumnWidth = 400;
    private static final int secondColumnWidth = 200;

    protected long getLongValue(Object value) {
        return 0;
    }

    protected int getColumnWidth(int column) {
        switch (column) {
            case 0:
                return firstColumnWidth;
            case 1:
                return secondColumnWidth;
            default:
                return super.getColumnWidth(column);
        }
    }

    public AbstractTableColumnView(SortableTablePanel host) {
        super(host, true);
    }

}
