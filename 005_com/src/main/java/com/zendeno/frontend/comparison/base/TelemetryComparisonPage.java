/*
 * A comparison tab for one telemetry kind. The kind passed to the constructor is read back through
 * getKind to build a TypedValueGraph over the comparison data and the tab's value set. Measurement
 * selection is delegated to a MeasurementPage bound to this tab, and only telemetry event types
 * are offered.
 */
package com.zendeno.frontend.comparison.base;

import com.zendeno.core.base.EventType;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.chart.TypedValueGraph;

import java.util.EnumSet;

public class TelemetryComparisonPage extends ComparisonTab {

    public TelemetryComparisonPage(TelemetryComparisonWizard wizard, TelemetryType type) {
        super(wizard, type);
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData comparisonData) {
        TelemetryType type = getKind();
        return new TypedValueGraph(comparisonData, getValueSet(), type);
    }
    
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected MeasurementsTab createMeasurementsTab() {
        return new MeasurementPage(this);
    }
    
    @Override
    protected boolean supportsFlightRecorder() {
        // Flight recorder support is kept from the base class except for object statistics, where
        // it is always off.
        return super.supportsFlightRecorder() && getKind() != TelemetryType.OBJECT_STATISTICS;
    }
    
    @Override
    public EnumSet<EventType> getEventTypes() {
        return EventType.TELEMETRY.toSet();
    }
}
