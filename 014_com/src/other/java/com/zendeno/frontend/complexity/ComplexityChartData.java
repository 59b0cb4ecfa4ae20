/*
 * Holds the state of one complexity chart: its chart model, the fit result for each fit type, and
 * the type currently selected. reset clears the results and the selection but keeps the model.
 * getResults returns the live map, so changes made by callers affect this object. getResult yields
 * null for a type that has no result.
 */
package com.zendeno.frontend.complexity;

import com.jidesoft.chart.model.DefaultChartModel;

import java.util.EnumMap;

public class ComplexityChartData
{
    private DefaultChartModel chartModel;
    private EnumMap<FitType, FitResult> resultsByKind;
    private FitType selectedKind;

    public ComplexityChartData(DefaultChartModel chartModel) {
        this.resultsByKind = new EnumMap<>(FitType.class);
        this.chartModel = chartModel;
    }

    public DefaultChartModel getChartModel() {
        return chartModel;
    }

    public EnumMap<FitType, FitResult> getResults() {
        return resultsByKind;
    }

    public FitType getSelectedKind() {
        return selectedKind;
    }

    public void setSelectedKind(FitType selectedKind) {
        this.selectedKind = selectedKind;
    }

    public FitResult getResult(FitType kind) {
        return resultsByKind.get(kind);
    }

    public void reset() {
        resultsByKind.clear();
        selectedKind = null;
    }
}
