/*
 * Pairs a chart model with at most one fit result per FitType and the fit currently selected;
 * reset empties the fits and the selection but keeps the chart model.
 */
package com.zendeno.frontend.complexity;

import com.jidesoft.chart.model.DefaultChartModel;

import java.util.EnumMap;

public class ComplexityChartData {

    private DefaultChartModel chartModel;
    /**
     * EnumMap iterates in FitType declaration order; getSeriesFor returns null for a type with no
     * stored result.
     */
    private EnumMap<FitType, FitResult> series = new EnumMap<FitType, FitResult>(FitType.class);
    /**
     * Null until set, and again after reset.
     */
    private FitType selectedType;

    public ComplexityChartData(DefaultChartModel chartModel) {
        this.chartModel = chartModel;
    }

    public DefaultChartModel getChartModel() {
        return chartModel;
    }

    public EnumMap<FitType, FitResult> getSeries() {
        return series;
    }

    public FitType getSelectedType() {
        return selectedType;
    }

    public void setSelectedType(FitType selectedType) {
        this.selectedType = selectedType;
    }

    public FitResult getSeriesFor(FitType type) {
        return series.get(type);
    }

    public void reset() {
        series.clear();
        selectedType = null;
    }
}
