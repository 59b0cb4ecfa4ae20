/*
 * Chart and table view for a telemetry comparison. It draws the shared metric with point markers
 * and a settings table scaled to the series maximum. Line changes, selection changes and
 * selectability checks are forwarded to the owning comparison, so the owner's entries and column
 * headers follow what the user picks.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.config.ConfigManager;
import com.zendeno.app.settings.TelemetryData;
import com.zendeno.core.statistics.StatisticsListener;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.components.view.chart.ContentView;
import com.zendeno.frontend.components.view.chart.FooterView;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.views.settings.ComparisonSettings;
import com.zendeno.frontend.comparison.settings.TelemetrySettings;

import java.util.List;

public class TelemetryContentView extends
        ContentView<SnapshotComparisonFrame, TelemetryPointRenderer> {
    private AbstractTelemetryComparison owner;

    public TelemetryContentView(AbstractTelemetryComparison owner, Metric metric) {
        // Every action in the comparison frame is allowed, and the view is fully set up and
        // listens to the metric before the constructor returns.
        super(owner.getFrame(), metric, SnapshotComparisonFrame.alwaysAllowed);
        this.owner = owner;
        initView();
        getTableView().configure();
        addListener(new StatisticsListener(this));
    }

    public AbstractTelemetryComparison getComparison() {
        return owner;
    }

    @Override
    protected String getContentViewName() {
        return "contentView";
    }

    @Override
    protected TelemetryPointRenderer createContentComponent() {
        return new TelemetryPointRenderer(this);
    }

    @Override
    protected ComparisonSettings createTableModel() {
        // The settings table is built once, with the series maximum at that moment.
        return new TelemetrySettings(getWindow(), getSeries().getMaximum());
    }

    @Override
    protected TelemetryData getRenderStyle() {
        return ConfigManager.getInstance().getSettings().getTelemetryData();
    }

    @Override
    protected FooterView createFooter() {
        // Returning null leaves the chart without a footer.
        return null;
    }

    /**
     * Changed lines are passed to the owner as entries, so the comparison info reflects the
     * current chart lines.
     */
    @Override
    protected void onLinesChanged(List<SelectableItem> rows) {
        owner.addEntries(rows);
    }

    @Override
    protected String getTitle() {
        return owner.getTitle();
    }

    @Override
    protected void onSelectionChanged(List<String> rows) {
        super.onSelectionChanged(rows);
        // Headers are added only after the base class has handled the new selection.
        owner.addColumnHeaders(rows);
    }

    @Override
    protected boolean isSelectable(int index, List<String> row) {
        // A column is selectable only if both the base view and the owning comparison accept it.
        return super.isSelectable(index, row) && owner.isColumnSelectable(index, row);
    }

    @Override
    public boolean isFilterable() {
        return true;
    }
}
