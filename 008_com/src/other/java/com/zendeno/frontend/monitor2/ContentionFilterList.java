/*
 * Table model that filters contention entries for a ContentionView. A row passes only if it
 * matches the selected contention kind, reaches the spinner threshold and passes the base column
 * filters. The view's ThresholdFilter is read again on every passesFilter call. The owning-thread
 * filter column exists only while showThresholdFilter is set, so changing that flag rebuilds the
 * table.
 */
package com.zendeno.frontend.monitor2;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.core.model.MonitorState;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.table.DataColumn;
import com.zendeno.frontend.table.FilteredTableModel;
import com.zendeno.frontend.monitors.columns.DurationColumn;
import com.zendeno.frontend.monitors.columns.MonitorClassColumn;
import com.zendeno.frontend.monitors.columns.MonitorIdColumn;
import com.zendeno.frontend.monitors.columns.OwningThreadColumn;
import com.zendeno.frontend.monitors.columns.TimeColumn;
import com.zendeno.frontend.monitors.columns.TypeColumn;
import com.zendeno.frontend.monitors.columns.WaitingThreadColumn;

import java.util.List;

public class ContentionFilterList extends FilteredTableModel<MonitorEntry> {

    private boolean showThresholdFilter;
    private ContentionView view;

    public ContentionFilterList(ContentionView view, boolean showThresholdFilter) {
        super(view);
        this.view = view;
        this.showThresholdFilter = showThresholdFilter;
        initialize();
    }

    @Override
    protected boolean hasTotalRow() {
        return false;
    }

    @Override
    protected void addFilters(List<DataColumn<MonitorEntry>> filters) {
        super.addFilters(filters);
        MainWindow mainWindow = view.getMainWindow();
        filters.add(new TimeColumn(mainWindow).setVisible(true).setSummed(true));
        filters.add(new DurationColumn());
        filters.add(new TypeColumn());
        filters.add(addFilterColumn(new MonitorIdColumn()));
        filters.add(addFilterColumn(new MonitorClassColumn(mainWindow)));
        filters.add(addFilterColumn(new WaitingThreadColumn(mainWindow)));
        if (showThresholdFilter) {
            filters.add(addFilterColumn(new OwningThreadColumn(mainWindow)));
        }
    }

    public void setShowThresholdFilter(boolean showThresholdFilter) {
        // The table is rebuilt only on an actual change, so repeated calls with the same value do
        // nothing beyond the assignment.
        boolean changed = this.showThresholdFilter != showThresholdFilter;
        this.showThresholdFilter = showThresholdFilter;
        if(changed) {
            getTableView().rebuildTable();
        }
    }

    @Override
    protected boolean passesFilter(MonitorEntry entry) {
        ThresholdFilter filter = view.getSelector();

        MonitorState state = entry.getState();
        ContentionKind kind = filter.getSelectedValue();
        // ALL skips the state check; WAITING keeps only WAITING entries and BLOCKING keeps only
        // BLOCKED ones.
        if(kind != ContentionKind.ALL) {
            if(kind == ContentionKind.WAITING && state != MonitorState.WAITING
                    || kind == ContentionKind.BLOCKING && state != MonitorState.BLOCKED) {
                return false;
            }
        }

        // the threshold is given in milliseconds
        int threshold = filter.getThreshold();
        if(threshold != 0) {
            // Integer division truncates, so a duration of 2999 becomes 2 and is dropped by a
            // threshold of 3, while 3000 becomes 3 and passes. A threshold of 0 skips this check
            // entirely.
            if((entry.getDuration() / 1000) < threshold) {
                return false;
            }
        }

        return super.passesFilter(entry);
    }

    @Override
    protected MonitorEntry toRow(Object row) {
        return (MonitorEntry) row;
    }
}
