/*
 * Copies an EventTable's panel, settings and columns; the empty initColumns keeps the columns from
 * being rebuilt.
 */
package com.zendeno.frontend.events;

public class SimpleEventTable extends EventTable {
    public SimpleEventTable(final EventTable model) {
        super((ThreadPanel) model.getTableView(), model.getInfo());
        this.setColumns(model.getColumns());
    }

    @Override
    protected void initColumns() {
    }
}
