/*
 * Holds OutlierStatistics entries for the outlier view. It defines six columns, with the outlier
 * coefficient as the default sort. Rows are kept only if the action host includes their method and
 * the entry has at least one invocation. Each new row set first clears the caches of the outlier
 * columns.
 */
package com.zendeno.frontend.outlier;

import com.zendeno.core.protocol.response.OutlierStatistics;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.table.ColumnBase;
import com.zendeno.frontend.ui.view.table.ColumnTableModel;
import com.zendeno.frontend.ui.view.table.TableViewBase;
import com.zendeno.frontend.views.cpu.outlier.columns.AverageTimeColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.DeviationColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.InvocationsColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.MaxTimeColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.MethodColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.OutlierCoefficientColumn;
import com.zendeno.frontend.views.cpu.outlier.columns.OutlierColumn;

import java.util.ArrayList;
import java.util.List;

public class OutlierTableModel extends ColumnTableModel
{
  public OutlierTableModel(OutlierDetectionView outlierView) {
    super(outlierView);
  }

  /**
   * Rows are plain OutlierStatistics.Entry objects, so conversion is just a cast.
   */
  protected OutlierStatistics.Entry toStatistic(Object data) {
    return (OutlierStatistics.Entry) data;
  }

  public OutlierDetectionView getOutlierView() {
    return (OutlierDetectionView)super.getView();
  }

  @Override
  protected void addColumns(List columns) {
    super.addColumns(columns);
    OutlierDetectionView view = getOutlierView();
    columns.add(new MethodColumn(view));
    columns.add(new InvocationsColumn(view));
    columns.add(new AverageTimeColumn(view));
    columns.add(new MaxTimeColumn(view));
    columns.add(new DeviationColumn(view));
    // The coefficient column is the default sort column.
    columns.add(new OutlierCoefficientColumn(view).setDefaultSortColumn(true));
  }

  /**
   * An entry whose method the host includes but whose count is 0 is dropped, as is any entry whose
   * method the host excludes.
   */
  @Override
  protected ArrayList filterRows(ArrayList data) {
    OutlierDetectionView view = getOutlierView();
    ActionHost client = ((FrontendContext)view.getContext()).getActionHost();
    ArrayList filteredStatistics = new ArrayList();
    for (OutlierStatistics.Entry statistic : (ArrayList<OutlierStatistics.Entry>)data) {
      if (client.isIncluded(MethodColumn.getMethod(statistic, view)) && statistic.getCount() > 0) {
        filteredStatistics.add(statistic);
      }
    }
    return filteredStatistics;
  }

  /**
   * Column caches are cleared before the base stores the rows, so no cached value from the
   * previous data is shown.
   */
  @Override
  public void setRows(ArrayList data) {
    resetOutlierRows();
    super.setRows(data);
  }

  /**
   * Only columns that are OutlierColumn instances hold a cache; other columns are skipped.
   */
  public void resetOutlierRows() {
    for (ColumnBase column : getColumns()) {
      if (column instanceof OutlierColumn) {
        ((OutlierColumn) column).resetCache();
      }
    }
  }

  @Override
  public TableViewBase getView() {
    return getOutlierView();
  }

  @Override
  protected Object convertRow(Object data) {
    return toStatistic(data);
  }
}
