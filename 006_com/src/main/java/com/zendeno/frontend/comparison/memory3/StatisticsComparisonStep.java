/*
 * Concrete comparison step for a statistic type. It shows results in a value-type comparison panel
 * for that type and offers no summary text. Its measurement page is a MeasurementComparison.
 */
package com.zendeno.frontend.comparison.memory3;

import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.telemetry.ValueTypeComparison;

public class StatisticsComparisonStep extends AbstractComparisonStep
{
    public StatisticsComparisonStep(TelemetryComparison wizard, StatisticType comparisonType)
    {
        super(wizard, comparisonType);
    }

    @Override
    protected ComparisonPanel createResult(ComparisonData comparisonData)
    {
        return new ValueTypeComparison(comparisonData, getFrontend(), getComparisonType());
    }

    @Override
    public String getSummary()
    {
        return null;
    }

    @Override
    protected MeasurementStep createMeasurementStep()
    {
        return new MeasurementComparison(this);
    }
}
