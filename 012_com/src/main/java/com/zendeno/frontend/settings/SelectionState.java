/*
 * View settings stored under the "classMonitorView" tag that add an order for the difference
 * column, starting at OrderMode.NORMAL.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.OrderMode;

import org.jdom.Element;

public final class SelectionState extends ViewSettings {
    private static final String TAG_NAME = "classMonitorView";
    private static final String COLUMN_ORDER_KEY = "diffColumnOrder";
    private OrderMode columnOrder = OrderMode.NORMAL;

    public SelectionState() {
        super(TAG_NAME);
    }

    public OrderMode getColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(OrderMode columnOrder) {
        this.columnOrder = columnOrder;
    }

    protected void writeExtra(Element e) {
        // The inherited values are written first and the column order follows under
        // "diffColumnOrder". readExtra keeps the same sequence when reading.
        super.writeExtra(e);
        writeEnum(e, COLUMN_ORDER_KEY, columnOrder);
    }

    protected void readExtra(Element e) {
        super.readExtra(e);
        columnOrder = readEnum(e, COLUMN_ORDER_KEY, columnOrder);
    }
}
