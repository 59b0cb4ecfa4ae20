/*
 * Supplies the titles, units, values and tooltips for the allocation comparison table's two
 * measure columns, with count and size trading places between the primary and secondary slots.
 * Every slot accessor branches on the private mode check, so the two slots always show opposite
 * measures. That check reads the owning comparison frame and then the view's display options.
 * Titles come from message keys that differ when the data is a JFR recording.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.Messages2;
import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.views.options.PrimaryMeasure;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.comparison.views.model.table.ResultsColumns;
import com.zendeno.frontend.results.table.ResultsTableView;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public class AllocationColumns2 extends ResultsColumns
{
  /**
   * HTML tooltip text, attached to whichever slot currently shows size: the primary slot in size
   * mode, the secondary slot in count mode.
   */
  public final static String sizeDescription = SnapshotMessages.getHtml("jfr.size.description", "Allocations are sampled by JFR but the size is reported as an estimate for the <b>total allocated size</b>." +
          "<p>Because of this discrepancy, the size column does <b>not</b> correspond to the sample count multiplied by the average instance size.</p>");


  public AllocationColumns2(AllocationTableView view){
    super(view);
  }

  public AllocationTableView getView(){
    return (AllocationTableView) super.getTable();
  }

  @Override
  protected String getNameColumnTitle(){
    return Messages2.getString("name.column"); //$NON-NLS-1$
  }

  @Override
  protected final String getPrimaryTitle(){
    return isCountMode() ? getCountTitle() : getSizeTitle();
  }

  @Override
  protected final String getSecondaryTitle(){
    return isCountMode() ? getSizeTitle() : getCountTitle();
  }

  @Override
  public StatisticsUnit getPrimaryType(){
    return isCountMode() ? StatisticsUnit.COUNT : StatisticsUnit.SIZE;
  }

  @Override
  public StatisticsUnit getSecondaryType(){
    return isCountMode() ? StatisticsUnit.SIZE : StatisticsUnit.COUNT;
  }

  /**
   * Rows always carry instance counts in getPrimary and shallow sizes in getSecondary (see
   * AllocationView.createRow), so in size mode the row's secondary delta is returned here as the
   * primary value.
   */
  @Override
  public Delta getPrimaryValue(DiffView row){
    return isCountMode() ? row.getPrimary() : row.getSecondary();
  }

  @Override
  public Delta getSecondaryValue(DiffView row){
    return isCountMode() ? row.getSecondary() : row.getPrimary();
  }

  @Override
  protected String getPrimaryTooltip(){
    return isCountMode() ? null : sizeDescription;
  }

  @Override
  protected String getSecondaryTooltip(){
    return isCountMode() ? sizeDescription : null;
  }

  /**
   * Count mode wins unless the frame offers a size measure and non-null display options select a
   * metric other than COUNT. For example, with size available and the metric set to SIZE this
   * returns false, so the primary title is the size title and the primary value is
   * row.getSecondary().
   */
  private boolean isCountMode(){
    if(!((ComparisonFrame) getView().getOwner()).isSizeMeasureAvailable()){
      return true;
    }
    PrimaryMeasureViewSettings viewSettings=getView().getDisplayOptions();
    return viewSettings==null || viewSettings.getMetric()==PrimaryMeasure.COUNT;
  }

  private String getCountTitle(){
    return isJfrRecording() ? FrontendMessages.getString("jfr.object.count.column") : FrontendMessages.getString("object.count.column"); //$NON-NLS-1$
  }

  private String getSizeTitle(){
    return isJfrRecording() ? FrontendMessages.getString("jfr.object.size.column") : FrontendMessages.getString("object.size.column"); //$NON-NLS-1$
  }

  @Override
  public String getClassesTitle(){
    return FrontendMessages.getString("classes.column"); //$NON-NLS-1$
  }

  @Override
  public ResultsTableView getTable(){
    return getView();
  }

  @Override
  public NestedTableHost getDataSource(){
    return getView();
  }
}
