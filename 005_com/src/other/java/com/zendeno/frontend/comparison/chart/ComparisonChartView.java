/*
 * Chart for a ValueModeGraph that plots one value per compared snapshot from the graph's metric
 * series; the graph also supplies the export title, extra columns and row values. A MarkerRenderer
 * draws the snapshot symbols, and axis and timeline settings come from the snapshot settings in
 * the global agent configuration.
 */
package com.zendeno.frontend.comparison.chart;

import com.zendeno.core.profile.SessionEvent;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.comparison.settings.TelemetryComparisonSettingsPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.SnapshotSettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.List;

public class ComparisonChartView extends DataFeedChart
{
  private ValueModeGraph comparisonGraph;

  public ComparisonChartView( ValueModeGraph comparisonGraph, MetricSeries valueSet )
  {
    super(comparisonGraph.getParentGroup(), valueSet, ComparisonFrame.CHART);
    this.comparisonGraph = comparisonGraph;

    ((MarkerRenderer)getChart()).setup();
    onSessionEvent(new SessionEvent(this));
  }

  public ValueModeGraph getGraph()
  {
    return comparisonGraph;
  }

  @Override
  protected String getCardName()
  {
    return "contentView";
  }

  protected MarkerRenderer createRenderer()
  {
    return new MarkerRenderer(this);
  }

  @Override
  public ViewPanel.ViewDataSource<TelemetryComparisonSettingsPanel> createDataSource()
  {
    // A new settings panel for the owning frame is built each time the data source is asked.
    return () -> new TelemetryComparisonSettingsPanel((ComparisonFrame) getOwner());
  }

  protected SnapshotSettings createAxis()
  {
    return ConfigManager.getInstance().getAgentSettings().getSnapshotSettings();
  }

  @Override
  protected ChartDataSource getChartDataSource()
  {
    // The chart gets its data from the series passed to the base constructor, so none is returned
    // here.
    return null;
  }

  @Override
  protected void addExtraColumns( List entries )
  {
    comparisonGraph.addEntries(entries);
  }

  @Override
  protected String getExportTitle()
  {
    return comparisonGraph.getComparisonName();
  }

  @Override
  protected void addColumnHeaders( List values )
  {
    super.addColumnHeaders(values);
    comparisonGraph.addColumnHeaders(values);
  }

  @Override
  protected boolean addRowValues( int row, List values )
  {
    // A row is kept only if both fill it; the graph is not asked when the base returns false.
    return super.addRowValues(row, values) && comparisonGraph.fillRow(row, values);
  }

  @Override
  public boolean isComparison()
  {
    return true;
  }

  @Override
  protected TimelineViewSettings getTimelineSettings()
  {
    return createAxis();
  }

  @Override
  protected AbstractTimeRuler createRuler()
  {
    return createRenderer();
  }

  @Override
  public ViewPanel getDockedParent()
  {
    // Docks under the graph view that created this chart.
    return getGraph();
  }
}
