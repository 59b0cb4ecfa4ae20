/*
 * Table model for outlier entries with six columns: method, total time, invocations, average time,
 * maximum time and outlier. getRowsSource shows only entries whose method name passes the event
 * bus filter and that have at least one invocation. setRows resets the custom columns before it
 * installs new rows.
 */
package com.zendeno.frontend.advancedcpu.outlier;

import com.zendeno.core.base.snapshot.OutlierResult.Entry;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.k.b.e.column.AverageTimeColumn;
import com.zendeno.frontend.k.b.e.column.InvocationsColumn;
import com.zendeno.frontend.k.b.e.column.MaximumTimeColumn;
import com.zendeno.frontend.k.b.e.column.MethodColumn;
import com.zendeno.frontend.k.b.e.column.OutlierColumn;
import com.zendeno.frontend.k.b.e.column.TotalTimeColumn;
import com.zendeno.frontend.views.display.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class OutlierStatisticsModel extends SortableTableModel2<Entry>
{
    public OutlierStatisticsModel(OutlierDetectionPanel view) {
        super(view);
    }

    public OutlierDetectionPanel getPanel() {
        return (OutlierDetectionPanel)super.getView();
    }


    @Override
    protected void createColumns(List<ColumnBase<Entry>> columns) {
        super.createColumns(columns);
        OutlierDetectionPanel panel = getPanel();
        columns.add(new MethodColumn(panel));
        columns.add(new TotalTimeColumn(panel));
        columns.add(new InvocationsColumn(panel));
        columns.add(new AverageTimeColumn(panel));
        columns.add(new MaximumTimeColumn(panel));
        // The outlier column is created with its cutoff turned on.
        columns.add(new OutlierColumn(panel).setCutoff(true));
    }

    @Override
    public List<? extends Entry> getRowsSource() {
        OutlierDetectionPanel view = getPanel();
        EventBus globalSettings = ((FrontendContext)view.getOwner()).getEventBus();
        List<Entry> rows = new ArrayList<Entry>();
        for (Entry entry : getAllRows()) {
            String methodName = MethodColumn.getMethodName(entry, view);
            if (!globalSettings.matches(methodName))
                continue;
            if (entry.getInvocationCount() > 0)
                rows.add(entry);
        }
        return rows;
    }

    @Override
    public void setRows(List<? extends Entry> rows) {
        // Custom columns are reset before the new rows go in, so they start fresh for each result.
        resetCustomColumns();
        super.setRows(rows);
    }

    @Override
    public String getSortTitle() {
        return CpuMessages.getString("outlier.statistics.column");
    }

    @Override
    public NestedTableHost getView() {
        return getPanel();
    }
}
