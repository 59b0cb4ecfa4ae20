/*
 * Table model for monitor usage statistics rows. It defines a name column followed by block count,
 * block time, wait count and wait time columns, and passes every row through without filtering.
 * Before new rows are installed it resets each statistics column, so any values those columns keep
 * start fresh for each data set. The owner is the MonitorUsageView given at construction, and
 * getOwner and getView both cast it back to that type.
 */
package com.zendeno.frontend.monitorstats;

import com.zendeno.core.calltree.MonitorUsageStatsEntry;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.views2.locking.monitorstats.columns.BlockCountColumn;
import com.zendeno.frontend.views2.locking.monitorstats.columns.BlockTimeColumn;
import com.zendeno.frontend.views2.locking.monitorstats.columns.NameColumn;
import com.zendeno.frontend.views2.locking.monitorstats.columns.StatisticsColumn;
import com.zendeno.frontend.views2.locking.monitorstats.columns.WaitCountColumn;
import com.zendeno.frontend.views2.locking.monitorstats.columns.WaitTimeColumn;

import java.util.ArrayList;
import java.util.List;

public class MonitorUsageModel extends SortableTableModel {

    private String title;

    /**
     * Sorting is set up by the explicit initSort call after title is stored, which is why
     * needsSortInit below reports false.
     */
    public MonitorUsageModel(MonitorUsageView view, String title) {
        super(view);
        this.title = title;
        initSort();
    }

    public MonitorUsageView getView() {
        return (MonitorUsageView)super.getOwner();
    }

    @Override
    protected boolean needsSortInit() {
        return false;
    }

    protected MonitorUsageStatsEntry castRow(Object row) {
        return (MonitorUsageStatsEntry)row;
    }

    @Override
    protected void defineColumns(List columns) {
        columns.add(new NameColumn(title).setMainColumn(true));
        columns.add(new BlockCountColumn());
        columns.add(new BlockTimeColumn(getView()));
        columns.add(new WaitCountColumn());
        columns.add(new WaitTimeColumn(getView()));
    }

    @Override
    protected ArrayList filterRows(ArrayList rows) {
        return rows;
    }

    @Override
    public void setRows(ArrayList rows) {
        // Statistics columns are reset before super.setRows so that nothing from the previous data
        // set carries over into the new rows.
        refreshEntries();
        super.setRows(rows);
    }

    public void refreshEntries() {
        for(ColumnDefinition column: getColumns()) {
            // Only StatisticsColumn instances are reset; the name column and any other column
            // kinds keep their state.
            if (column instanceof StatisticsColumn) {
                ((StatisticsColumn)column).reset();
            }
        }
    }

    @Override
    public TableView getOwner() {
        return getView();
    }

    @Override
    protected Object toRowObject(Object o) {
        // Every row object must be a MonitorUsageStatsEntry; any other type fails with a
        // ClassCastException.
        return castRow(o);
    }
}
