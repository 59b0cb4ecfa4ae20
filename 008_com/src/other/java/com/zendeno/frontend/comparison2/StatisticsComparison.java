/*
 * Concrete statistics comparison that pairs the generic telemetry settings panel for its
 * statistics type with the standard measurement page; it adds no extra pages and returns null as
 * its description suffix.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.statistics.telemetry.StatisticsType;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.telemetry.TelemetryComparison;

/**
 * Statistics comparison for objects, classes and threads.
 */
public class StatisticsComparison extends AbstractStatisticsComparison
{
    public StatisticsComparison(VmTelemetryComparison parent, StatisticsType statisticsType)
    {
        super(parent, statisticsType);
    }

    @Override
    protected ComparisonPanel createSettingsPage(ComparisonInfo settings)
    {
        return new TelemetryComparison(settings, getSnapshots(), getStatisticsType());
    }

    @Override
    public String getDescriptionSuffix()
    {
        return null;
    }

    @Override
    protected AbstractMeasurementComparison createMeasurementsComparison()
    {
        // Makes a new page on each call; the base class calls it once, from addComponents.
        return new MeasurementComparison(this);
    }
}
