/*
 * Shows garbage-collector telemetry as a list of GC types above a graph. The list panel is built
 * in createComponents and placed at the top in layoutComponents. Each selection change comes back
 * through refreshSummary, which shows the chosen feed and rebuilds the graph. Whether the
 * session's VM reports GC statistics as available is passed to the superclass along with
 * BaseView.disabledPolicy.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.datafeed.DataFeed;
import com.zendeno.core.telemetry.datafeed.GcStatisticsFeed;
import com.zendeno.core.datafeed.TelemetryType;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.TelemetrySection;
import com.zendeno.frontend.sections.telemetry.TelemetryGraph;
import com.zendeno.frontend.sections.telemetry.TelemetryView;

public class GcStatisticsPanel extends TelemetryView {
  private GcTypeListPanel gcTypeView;
  /**
   * Field initializers run after the superclass constructor returns, so the feed the superclass
   * set up is cast once here and shared by both getters.
   */
  private GcStatisticsFeed statistics = (GcStatisticsFeed)getDataFeed();

  public GcStatisticsPanel(TelemetrySection section) {
    super(section, TelemetryType.GC_STATISTICS.isAvailable(section.getSessionContext().getVmInfo()), BaseView.disabledPolicy);
  }

  public GcStatisticsFeed getStatistics() {
    return this.statistics;
  }

  @Override
  public DataFeed getStatisticsModel() {
    return this.statistics;
  }

  @Override
  public void onOpen() {
    super.onOpen();
    this.gcTypeView.refreshList();
  }

  @Override
  protected void onClose() {
    this.gcTypeView.resetList();
    super.onClose();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // gcTypeView stays null until this runs, so onOpen, onClose, onRefresh and refreshSummary rely
    // on createComponents having been called first.
    this.gcTypeView = new GcTypeListPanel(this);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    getContentPanel().add(this.gcTypeView, "North");
  }

  @Override
  public boolean supportsExport() {
    return true;
  }

  public void refreshSummary() {
    showFeed(this.gcTypeView.getSelectedFeed());
    ((TelemetryGraph)getChartPanel()).rebuild();
  }

  @Override
  public void onRefresh() {
    this.gcTypeView.refreshList();
    this.gcTypeView.resetList();
  }

  @Override
  public boolean supportsRefresh() {
    return true;
  }
}
