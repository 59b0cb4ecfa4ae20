/*
 * Table model for outlier rows. It defines the method, total time, invocations, average, maximum
 * and outlier coefficient columns. Before display it filters the source rows by the session's view
 * filter and by invocation count. It resets column states whenever a new row list arrives, and it
 * reports its owner view as the ResultView.
 */
package com.zendeno.frontend.advancedcpu.outlier;

import com.zendeno.core.comm.response.OutlierResult;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.k.b.e.columns.AverageTimeColumn;
import com.zendeno.frontend.k.b.e.columns.InvocationsColumn;
import com.zendeno.frontend.k.b.e.columns.MaximumTimeColumn;
import com.zendeno.frontend.k.b.e.columns.MethodColumn;
import com.zendeno.frontend.k.b.e.columns.OutlierCoefficientColumn;
import com.zendeno.frontend.k.b.e.columns.TotalTimeColumn;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.ResultView;

import java.util.ArrayList;
import java.util.List;

public class OutlierTableModel extends ResultTableModel<OutlierResult.Row> {

    public OutlierTableModel(OutlierDetectionView view) {
        super(view);
    }

    public OutlierDetectionView getOwnerView() {
        return (OutlierDetectionView)super.getOwner();
    }

    @Override
    protected void buildColumns(List<Column<OutlierResult.Row>> columns) {
        super.buildColumns(columns);
        OutlierDetectionView owner = getOwnerView();
        columns.add(new MethodColumn(owner));
        columns.add(new TotalTimeColumn(owner));
        columns.add(new InvocationsColumn(owner));
        columns.add(new AverageTimeColumn(owner));
        columns.add(new MaximumTimeColumn(owner));
        // Only the coefficient column is explicitly marked sortable here.
        columns.add(new OutlierCoefficientColumn(owner).setSortable(true));
    }

    @Override
    public List<? extends OutlierResult.Row> getRowList() {
        OutlierDetectionView view = getOwnerView();
        SessionController sessionController = view.getMainFrame().getSessionController();
        List<OutlierResult.Row> rowList = new ArrayList<OutlierResult.Row>();
        for (OutlierResult.Row row: getSourceRows()) {
            if (
                sessionController.matchesViewFilter(
                    MethodColumn.getMethodName(row, view))
                && row.getInvocations() > 0L
            ) {
                rowList.add(row);
            }
        }
        return rowList;
    }

    @Override
    public void setRows(List<? extends OutlierResult.Row> rows) {
        // Column states are reset before the new rows are applied, so settings tied to the
        // previous rows do not carry over.
        resetColumnStates();
        super.setRows(rows);
    }

    @Override
    public String getColumnName() {
        return CpuMessages.getString("outlier.statistics.column");
    }

    @Override
    public ResultView getOwner() {
        return getOwnerView();
    }
}
