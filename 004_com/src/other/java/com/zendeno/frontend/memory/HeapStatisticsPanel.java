/*
 * Heap telemetry view whose chart is a HeapMaximumChart and whose header holds a memory pool
 * selector. The selector is created and laid out with the other components, refreshed on each
 * update and cleared on reset. Picking an entry calls applySelection, which changes the shown data
 * and rebuilds the chart. Before each update, the chart is also rebuilt if the legend's record of
 * a known maximum no longer matches the data.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.HeapStatistics;
import com.zendeno.core.data.telemetry.TelemetryData;
import com.zendeno.core.data.telemetry.TelemetryType;
import com.zendeno.frontend.display.base.chart.Chart;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.telemetry.MemoryChart;
import com.zendeno.frontend.views.telemetry.MemoryTelemetryView;

import java.awt.BorderLayout;

public class HeapStatisticsPanel extends MemoryTelemetryView {

    private HeapStatistics heapStatistics;
    private MemoryPoolModel poolModel;

    public HeapStatisticsPanel(TelemetriesView telemetries) {
        super(telemetries, TelemetryType.HEAP_STATISTICS.getData(telemetries.getMainWindow().getDataSource()), ViewContext.DEFAULT);
        heapStatistics = (HeapStatistics) getTelemetryData();
    }

    public HeapStatistics getHeapStatistics() {
        return heapStatistics;
    }

    @Override
    public TelemetryData getRootData() {
        return heapStatistics;
    }

    @Override
    public void resetView() {
        super.resetView();
        poolModel.reset();
    }

    @Override
    protected void updateView() {
        poolModel.update();

        // The maximum line is only shown when a maximum is known, so rebuild the chart when that changes.
        HeapMaximumChart maxChart = (HeapMaximumChart) getChart();
        // The comparison binds before the XOR, so the chart is rebuilt only when the two values
        // disagree. For example, maxEnabled is false because the legend was built when the maximum
        // was 0, and the maximum is now 512.
        if (maxChart.isMaxEnabled() ^ heapStatistics.getMaximum() > 0) {
            maxChart.rebuild();
        }
        super.updateView();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        poolModel = new MemoryPoolModel(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        getHeaderPanel().add(poolModel, BorderLayout.NORTH);
    }

    @Override
    public boolean supportsSelection() {
        return true;
    }

    public void applySelection() {
        setSelection(poolModel.getSelection());
        ((MemoryChart) getChart()).rebuild();
    }

    @Override
    public void refreshSelection() {
        poolModel.reset();
        poolModel.update();
    }

    @Override
    protected MemoryChart createMemoryChart() {
        // The cast in updateView depends on createChart returning this HeapMaximumChart.
        return new HeapMaximumChart(this);
    }

    @Override
    protected Chart createChart() {
        return createMemoryChart();
    }
}
