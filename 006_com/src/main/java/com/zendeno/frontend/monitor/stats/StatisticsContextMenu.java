/*
 * Table model for monitor usage statistics. It has five columns: the group name titled by
 * selectionKey, then block count, block duration, wait count and wait duration. Rows are
 * MonitorUsageStatsEntry objects. They are neither sorted nor filtered: filterRows hands the list
 * back as given, and unwrapValue only casts the row.
 */
package com.zendeno.frontend.monitor.stats;

import com.zendeno.core.model.MonitorUsageStatsEntry;
import com.zendeno.frontend.history.table.ColumnarTableModel;
import com.zendeno.frontend.monitor.stats.column.BlockCountColumn;
import com.zendeno.frontend.monitor.stats.column.BlockDurationColumn;
import com.zendeno.frontend.monitor.stats.column.StringColumn;
import com.zendeno.frontend.monitor.stats.column.WaitCountColumn;
import com.zendeno.frontend.monitor.stats.column.WaitDurationColumn;

import java.util.ArrayList;
import java.util.List;

public class StatisticsContextMenu extends ColumnarTableModel {

    private String selectionKey;

    public StatisticsContextMenu(MonitorUsageStatisticsView view, String selectionKey) {
        super(view);
        this.selectionKey = selectionKey;
        // populateColumns reads selectionKey, so any call to it before this assignment, such as
        // one made from the super constructor, would see null.
        initColumns();
    }

    protected boolean isSortable() {
        return false;
    }
    protected MonitorUsageStatsEntry castRow(Object element) {
        return (MonitorUsageStatsEntry) element;
    }

    @Override
    protected void populateColumns(List columns) {
        columns.add(new StringColumn(selectionKey));
        columns.add(new BlockCountColumn());
        columns.add(new BlockDurationColumn());
        columns.add(new WaitCountColumn());
        columns.add(new WaitDurationColumn());
    }

    @Override
    protected ArrayList filterRows(final ArrayList rows) {
        return rows;
    }

    @Override
    protected Object unwrapValue(Object element) {
        return castRow(element);
    }
    
}
