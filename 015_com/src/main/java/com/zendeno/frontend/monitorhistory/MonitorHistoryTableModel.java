/*
 * Builds the flat, non-hierarchical row model for the monitor history table. createColumns picks
 * the columns from the page's address mode and the detailed flag. Every incoming ProfileEvent goes
 * through acceptRow, which delegates to filterRow, before convertRow casts it to a row. The page's
 * MonitorHistoryConfig supplies the event type filter and the minimum duration. setRows first
 * refreshes each DurationColumn's resolution from the session and only then passes the rows to the
 * base model.
 */
package com.zendeno.frontend.monitorhistory;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.EventKind;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.pages.columns.ColumnBase;
import com.zendeno.frontend.ui.pages.columns.ColumnTableModel;
import com.zendeno.frontend.monitorhistory.column.DurationColumn;
import com.zendeno.frontend.monitorhistory.column.MonitorAddressColumn;
import com.zendeno.frontend.monitorhistory.column.MonitorClassColumn;
import com.zendeno.frontend.monitorhistory.column.MonitorIdColumn;
import com.zendeno.frontend.monitorhistory.column.OwningThreadColumn;
import com.zendeno.frontend.monitorhistory.column.PreviousOwnerThreadColumn;
import com.zendeno.frontend.monitorhistory.column.TimeColumn;
import com.zendeno.frontend.monitorhistory.column.TypeColumn;
import com.zendeno.frontend.monitorhistory.column.WaitingThreadColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat table model of ProfileEvent rows; which columns appear depends on detailed mode and on whether
 * monitor addresses are in use.
 */
public class MonitorHistoryTableModel extends ColumnTableModel {
    private boolean detailed;
    private MonitorPageBase page;

    /**
     * initColumns is called only after page and detailed are assigned, because createColumns reads
     * both fields.
     */
    public MonitorHistoryTableModel(MonitorPageBase page, boolean detailed) {
        super(page);
        this.page = page;
        this.detailed = detailed;
        this.initColumns();
    }

    @Override
    protected boolean isHierarchical() {
        return false;
    }

    @Override
    protected void createColumns(List columns) {
        super.createColumns(columns);
        FrontendContext context = (FrontendContext) this.page.getContext();
        boolean showAddress = this.page.getViewContainer().usesMonitorAddresses();
        // The time column starts sorted ascending, so rows begin in chronological order.
        columns.add(new TimeColumn(context).setSorted(true).setSortAscending(true));
        columns.add(new DurationColumn(this.page));
        columns.add(new TypeColumn());
        // When monitor addresses are in use the monitor appears as a hex address column, otherwise
        // as a numeric ID column; exactly one of the two is added.
        if (showAddress) {
            columns.add(this.hideable(new MonitorAddressColumn()));
        }
        else {
            columns.add(this.hideable(new MonitorIdColumn()));
        }

        columns.add(this.hideable(new MonitorClassColumn(context)));
        columns.add(this.hideable(new WaitingThreadColumn(context)));
        // Detailed mode adds the owning thread. Otherwise a previous owner column is added only
        // when addresses are in use. When neither holds, only the waiting thread column is shown.
        if (this.detailed) {
            columns.add(this.hideable(new OwningThreadColumn(context)));
        }
        else if (showAddress) {
            columns.add(this.hideable(new PreviousOwnerThreadColumn(context)));
        }

    }

    public void setDetailed(boolean detailed) {
        // The owner is notified only on a real change; calling again with the same value does
        // nothing.
        boolean updateColumns = this.detailed != detailed;
        this.detailed = detailed;
        if (updateColumns) {
            this.getOwner().columnsChanged();
        }

    }

    // Drops rows whose type is filtered out or whose duration is below the configured minimum
    protected ProfileEvent filterRow(ProfileEvent event) {
        MonitorHistoryConfig config = (MonitorHistoryConfig) this.page.getConfig();
        EventKind type = event.getType();
        // A null return drops the row, so a type the filter rejects never reaches the duration
        // check.
        if (!((EventTypeFilter) config.getTypeFilter()).accepts(type)) {
            return null;
        }
        else {
            int minDuration = config.getMinDuration();
            // The duration is divided by 1000 before it is compared with the minimum, and a
            // minimum of 0 turns the check off. With a minimum of 5, a duration of 4999 gives 4
            // and the row is dropped, while 5000 gives 5 and goes on to super.acceptRow. Calling
            // super rather than this.acceptRow keeps it from looping back into filterRow.
            return minDuration != 0 && event.getDuration() / 1000L < minDuration ? null : (ProfileEvent) super.acceptRow(event);
        }
    }

    protected ProfileEvent toRow(Object o) {
        return (ProfileEvent) o;
    }

    @Override
    public void setRows(ArrayList events) {
        // The duration filters take the session's time resolution before the base model receives
        // and filters the new rows.
        this.refreshDurationColumns();
        super.setRows(events);
    }

    /**
     * Only DurationColumn instances are touched. Each must already have built its filter editor,
     * since updateFilter uses the input stored by createFilterEditor.
     */
    public void refreshDurationColumns() {
        for (Object o : this.getColumns()) {
            ColumnBase column = (ColumnBase) o;
            if (column instanceof DurationColumn) {
                ((DurationColumn) column).updateFilter();
            }
        }
    }

    @Override
    protected Object acceptRow(Object o) {
        return this.filterRow((ProfileEvent) o);
    }

    @Override
    protected Object convertRow(Object o) {
        return this.toRow(o);
    }
}
