/*
 * Table model for outlier entries. It defines six columns and marks the invocations column as
 * sorted. It drops rows that fail the session filter or have a zero or negative count. Before new
 * data is loaded, it resets every statistics column. Rows are OutlierResponse.Entry objects, and
 * toValue passes them through unchanged.
 */
package com.zendeno.frontend.views.cpu.outlier;

import com.zendeno.core.comm.response.OutlierResponse;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.TableBase;
import com.zendeno.frontend.display.base.table.TableColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.AverageTimeColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.CoefficientColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.DeviationColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.InvocationsColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.MaxTimeColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.MethodColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.StatisticsColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OutlierTableModel extends Renderer {
    public OutlierTableModel(OutlierDetectionPanel panel) {
        super(panel);
    }

    protected OutlierResponse.Entry asRow(Object dataObject) {
        return (OutlierResponse.Entry) dataObject;
    }

    public OutlierDetectionPanel getPanel() {
        return (OutlierDetectionPanel) super.getPanelModel();
    }

    @Override
    protected void addColumns(List columns) {
        super.addColumns(columns);

        OutlierDetectionPanel panel = getPanel();
        columns.add(new MethodColumn(panel));
        columns.add(new MaxTimeColumn(panel));
        columns.add(new AverageTimeColumn(panel));
        columns.add(new DeviationColumn(panel));
        columns.add(new CoefficientColumn(panel));
        // The invocations column is the one marked as sorted when the columns are set up.
        columns.add(new InvocationsColumn(panel).setSorted(true));
    }

    // keeps only rows that pass the session filter and have a positive count
    @Override
    protected ArrayList filterRows(ArrayList list) {
        OutlierDetectionPanel panel = getPanel();
        ProfilingSession session = ((MainWindow) panel.getMainWindow()).getSession();
        ArrayList result = new ArrayList();
        for (Iterator i = list.iterator(); i.hasNext();) {
            OutlierResponse.Entry row = (OutlierResponse.Entry) i.next();
            // The filter key is derived by MethodColumn from the row and the panel; a row that
            // passes the filter but has a count of 0 is still dropped.
            if (session.passesFilter(MethodColumn.getFilterKey(row, panel))) {
                if (row.getCount() > 0) {
                    result.add(row);
                }
            }
        }

        return result;
    }

    @Override
    public void setData(ArrayList list) {
        // The statistics columns are reset before the base model receives the new rows.
        refreshActions();
        super.setData(list);
    }

    public void refreshActions() {
        // Only columns that are StatisticsColumn instances are reset; other columns are left as
        // they are.
        for (TableColumn actionHolder : getColumns()) {
            if (actionHolder instanceof StatisticsColumn) {
                ((StatisticsColumn) actionHolder).reset();
            }
        }
    }

    @Override
    public TableBase getPanelModel() {
        return getPanel();
    }

    @Override
    protected Object toValue(Object rowHandle) {
        return asRow(rowHandle);
    }
}
