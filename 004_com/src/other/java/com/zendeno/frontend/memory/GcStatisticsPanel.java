/*
 * Telemetry view for garbage-collection statistics, with a header selector that picks either the
 * total or a single collector type. The selector is created in createComponents, placed in
 * layoutComponents, refreshed before each view update and cleared on reset. Its selection changes
 * come back through applySelection, which swaps the displayed data and rebuilds the chart.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.GcStatistics;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.core.data.telemetry.TelemetryType;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.telemetry.TelemetryChart;
import com.zendeno.frontend.views.telemetry.TelemetryView;

import java.awt.BorderLayout;

public class GcStatisticsPanel extends TelemetryView {

    private GcStatistics gcStatistics;
    private GcTypeModel gcModel;

    public GcStatisticsPanel(TelemetriesView telemetries) {
        // The GC statistics data is looked up from the main window's data source and kept, typed,
        // in gcStatistics.
        super(telemetries, TelemetryType.GC_STATISTICS.getData(telemetries.getMainWindow().getDataSource()), ViewContext.DEFAULT);
        gcStatistics = (GcStatistics) getTelemetryData();
    }

    public GcStatistics getGcStatistics() {
        return gcStatistics;
    }

    @Override
    public TelemetryData getRootData() {
        return gcStatistics;
    }

    @Override
    public void resetView() {
        super.resetView();
        // gcModel is only assigned in createComponents, so resetView and updateView rely on that
        // method having run first.
        gcModel.reset();
    }

    @Override
    protected void updateView() {
        // The selector refreshes its entries before the superclass updates the view.
        gcModel.update();
        super.updateView();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        gcModel = new GcTypeModel(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        getHeaderPanel().add(gcModel, BorderLayout.NORTH);
    }

    @Override
    public boolean supportsSelection() {
        return true;
    }

    public void applySelection() {
        setSelection(gcModel.getSelection());
        ((TelemetryChart) getChart()).rebuild();
    }

    @Override
    public void refreshSelection() {
        gcModel.reset();
        gcModel.update();
    }
}
