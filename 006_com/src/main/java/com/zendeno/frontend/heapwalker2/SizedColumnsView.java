/*
 * Count-or-size table base that fixes the first column's width at 400 and the second's at 200,
 * leaving other widths to the superclass. It reports 0 as the secondary value of every row.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.frontend.i.a.table.CountOrSizeModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;

public abstract class SizedColumnsView extends  CountOrSizeModel {
    private static final int PRIMARY_SIZE = 400;
    private static final int SECONDARY_SIZE = 200;

    public SizedColumnsView(TableMonitorPanel owner) {
        super(owner, true);
    }

    @Override
    protected long getSecondaryValue(Object rowObject) {
        return 0;
    }

    @Override
    protected int getColumnWidth(int col) {
        // first and second column get fixed widths
        switch (col) {
            case 0:
                return PRIMARY_SIZE;

            case 1:
                return SECONDARY_SIZE;
        }

        return super.getColumnWidth(col);
    }
}
