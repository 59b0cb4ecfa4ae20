/*
 * Shows heap and memory-pool telemetry as a MemoryPoolPanel list above a HeapChartPanel. List
 * selections come back through refreshChart, which shows the chosen feed and rebuilds the chart.
 * getChart, getChartPanel and createChartBase all resolve to the HeapChartPanel made by
 * createChart. Heap-statistics availability for the session's VM is passed to the superclass.
 */
package com.zendeno.frontend.memory;

import com.welneria.framework.gui.zoom.ZoomablePanel;
import com.zendeno.core.datafeed.DataFeed;
import com.zendeno.core.telemetry.datafeed.HeapStatisticsFeed;
import com.zendeno.core.datafeed.TelemetryType;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.TelemetrySection;
import com.zendeno.frontend.sections.telemetry.ChartTelemetryView;
import com.zendeno.frontend.sections.telemetry.TelemetryChart;
import com.zendeno.frontend.ui.stacktrace.chart.ChartComponent;

public class HeapStatisticsPanel extends ChartTelemetryView {
  private MemoryPoolPanel memoryPoolView;
  private HeapStatisticsFeed statistics = (HeapStatisticsFeed)getDataFeed();

  public HeapStatisticsPanel(TelemetrySection section) {
    super(section, TelemetryType.HEAP_STATISTICS.isAvailable(section.getSessionContext().getVmInfo()), BaseView.disabledPolicy);
  }

  public HeapStatisticsFeed getStatistics() {
    return this.statistics;
  }

  @Override
  public DataFeed getStatisticsModel() {
    return this.statistics;
  }

  @Override
  public void onOpen() {
    super.onOpen();
    this.memoryPoolView.refreshList();
  }

  @Override
  protected void onClose() {
    this.memoryPoolView.resetList();
    HeapChartPanel chart = getChart();
    // The comparison binds before the XOR, giving boolean ^ boolean, so a rebuild happens only
    // when the legend state fixed at build time disagrees with the feed now. For example, a chart
    // built with maximum 0 (not shown) whose feed now reports 1024 gives false ^ true, which
    // rebuilds; matching states skip it.
    if (chart.isMaximumShown() ^ this.statistics.getMaximum() > 0) {
      chart.rebuild();
    }
    super.onClose();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    this.memoryPoolView = new MemoryPoolPanel(this);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    getContentPanel().add(this.memoryPoolView, "North");
  }

  @Override
  public boolean supportsExport() {
    return true;
  }

  public void refreshChart() {
    showFeed(this.memoryPoolView.getSelectedFeed());
    getChart().rebuild();
  }

  @Override
  public void onRefresh() {
    this.memoryPoolView.refreshList();
    this.memoryPoolView.resetList();
  }

  @Override
  protected TelemetryChart createChart() {
    return new HeapChartPanel(this);
  }

  public HeapChartPanel getChart() {
    // Calls super explicitly because this class's getChartPanel override delegates here; calling
    // the override instead would recurse without end.
    return (HeapChartPanel)super.getChartPanel();
  }

  @Override
  public boolean isChartVisible() {
    return true;
  }

  @Override
  protected ChartComponent createChartBase() {
    // Returns a new HeapChartPanel on each call.
    return createChart();
  }

  @Override
  public ZoomablePanel getChartPanel() {
    return getChart();
  }
}
