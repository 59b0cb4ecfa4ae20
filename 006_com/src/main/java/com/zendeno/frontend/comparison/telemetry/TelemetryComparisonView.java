/*
 * Chart view for a telemetry comparison, built by TelemetryComparison.createView with the owner
 * statistic. Its canvas is a PointMarkerRenderer, it has no timeline row model, and its view
 * settings are the global telemetry settings from ConfigStore. Title, HTML entries, export headers
 * and rows are delegated to the comparison panel. The constructor stores the comparison, resets
 * the panel, refreshes the renderer and fires an initial telemetry event, in that order.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.session.settings.TelemetrySettings;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.core.model2.TelemetryEvent;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.settings.TelemetryComparisonSettings;
import com.zendeno.frontend.d.b.charts.AbstractView;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.session.ConfigStore;

import java.util.List;

public class TelemetryComparisonView extends AbstractView {

  private TelemetryComparison comparison;

  public TelemetryComparisonView(TelemetryComparison comparison, AbstractStatistic owner) {
    super(comparison.getParentContainer(), owner, SnapshotComparisonFrame.defaultFilter);
    this.comparison = comparison;
    resetPanel();
    ((PointMarkerRenderer) getCanvas()).refreshView();
    onTelemetryChanged(new TelemetryEvent(this));
  }

  public TelemetryComparison getComparison() {
    return comparison;
  }

  @Override
  protected String getCardPanelName() {
    return "contentView";
  }

  /**
   * A subclass may override this, but the return type keeps the canvas a PointMarkerRenderer, as
   * the constructor's cast requires.
   */
  protected PointMarkerRenderer createRenderer() {
    return new PointMarkerRenderer(this);
  }

  @Override
  protected AbstractTimeAxisSettings createTimeAxisSettings() {
    return new TelemetryComparisonSettings((SnapshotComparisonFrame) getSession(), getTelemetryType());
  }

  protected TelemetrySettings getSnapshotProvider() {
    // These settings are shared rather than kept per comparison, and the renderer reads its marker
    // shape from them.
    return ConfigStore.getInstance().getExtraStore().getTelemetry();
  }

  @Override
  protected TimeAxisView getViewSettings() {
    return getSnapshotProvider();
  }

  @Override
  protected TimelinePanel createCanvas() {
    return createRenderer();
  }

  @Override
  protected RowModel createTimeline() {
    // Returns null, so this view builds no timeline row model.
    return null;
  }

  public boolean isComparisonView() {
    return true;
  }

  public BaseViewPanel getViewPanel() {
    return getComparison();
  }

  @Override
  protected void addHtmlItems(List list) {
    comparison.addEntries(list);
  }

  @Override
  public String getTitle() {
    return comparison.getTitle();
  }

  @Override
  protected void addHeaders(List list) {
    super.addHeaders(list);
    comparison.addColumnNames(list);
  }

  @Override
  protected boolean fillRow(int index, List list) {
    // A row is filled only when both fills succeed. If the base fill fails, the comparison's
    // fillRow is not called.
    return super.fillRow(index, list) && comparison.fillRow(index, list);
  }

}
