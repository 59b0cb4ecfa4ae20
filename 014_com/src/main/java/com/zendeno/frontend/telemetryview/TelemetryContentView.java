/*
 * Hosts the chart for a telemetry value comparison. It builds a MarkerRenderer as its chart and
 * passes columns, rows, row visibility, title and the auto-update model on to the owning
 * TelemetryValueView. Marker settings come from the global profiler options, and one settings
 * object serves both as the acceptor and as the source from which MarkerRenderer reads the marker
 * shape.
 */
package com.zendeno.frontend.telemetryview;

import com.zendeno.core.metrics2.ChangeEvent2;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.settings.compare.TelemetryComparisonSettings;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.SnapshotSymbolSettings;
import com.zendeno.view.TimeBasedViewSettings;

import java.util.List;

public class TelemetryContentView
extends BaseTrackerView {
    private TelemetryValueView owner;

    public TelemetryContentView(TelemetryValueView telemetryValueView, MetricBase metricBase) {
        super(telemetryValueView.getSharedInfo(), metricBase, AnalysisHost.DEFAULT_ADAPTER);
        this.owner = telemetryValueView;
        // The owner is assigned before initContent runs, so any override below that is reached
        // from it can pass work on to the owner.
        this.initContent();
        ((MarkerRenderer)this.getRenderer()).refreshLayout();
        this.addListener(new ChangeEvent2(this));
    }

    public TelemetryValueView getOwner() {
        return this.owner;
    }

    @Override
    protected String getViewName() {
        return "contentView";
    }

    protected MarkerRenderer createChart() {
        return new MarkerRenderer(this);
    }

    @Override
    protected FilterModel createDataModel() {
        return new TelemetryComparisonSettings((AnalysisHost)this.getHost());
    }

    protected SnapshotSymbolSettings getDataProvider() {
        return ProfilerConfig.getInstance().getOptions().getSnapshotSymbolSettings();
    }

    @Override
    protected DetailPanel createSettingsModel() {
        return null;
    }

    @Override
    protected void applyColumns(List list) {
        this.owner.setColumns(list);
    }

    @Override
    protected String getTitle() {
        return this.owner.getDisplayName();
    }

    @Override
    protected void populate(List list) {
        // The base view populates first, then the owner receives the same rows.
        super.populate(list);
        this.owner.addRows(list);
    }

    @Override
    protected boolean isRowVisible(int row, List list) {
        // A row is visible only when both the base tracker view and the owner accept it.
        return super.isRowVisible(row, list) && this.owner.matchesRow(row, list);
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    protected TimeBasedViewSettings createAcceptor() {
        // Returns the same global settings object as getDataProvider, so the acceptor and
        // MarkerRenderer read marker settings from one place.
        return this.getDataProvider();
    }

    @Override
    protected AbstractTimelinePanel createSettingsView() {
        return this.createChart();
    }

    @Override
    public AutoUpdatable getContentModel() {
        return this.getOwner();
    }
}
