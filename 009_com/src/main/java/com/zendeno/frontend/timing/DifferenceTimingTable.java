/*
 * Adds a statistics holder to the method table that receives the current settings' property map on
 * every refreshData call, and reports whether it holds statistics for the current key. It also
 * turns on two extra flag bits and derives average-times mode from the "differenceCalculation"
 * setting.
 */
package com.zendeno.frontend.timing;

import com.zendeno.frontend.view.SessionContext;
import com.zendeno.frontend.view.data.CalculationSetting;
import com.zendeno.frontend.view.data.SessionsConfig;
import com.zendeno.frontend.view.data.table.StatisticsHolder;
import com.zendeno.frontend.view.option.calculation.DifferenceCalculation;

import java.util.Map;

public abstract class DifferenceTimingTable extends MethodTableBase {
    private StatisticsHolder statistics = new StatisticsHolder();

    public DifferenceTimingTable(SessionsConfig sessionsConfig, SessionContext context) {
        super(sessionsConfig, context);
    }

    @Override
    public void refreshData() {
        super.refreshData();

        Map properties = getSettings().getProperties();
        statistics.setProperties(properties);
    }

    public StatisticsHolder getStatistics() {
        return statistics;
    }

    @Override
    public int getFlags() {
        // Bits 1 and 2 are ORed into the inherited flags; e.g. inherited flags of 4 become 7.
        return super.getFlags() | 1 | 2;
    }

    @Override
    protected boolean isAverageTimes() {
        // Throws ClassCastException if the entry is not a CalculationSetting, and
        // NullPointerException if the key is absent.
        return ((CalculationSetting) getSettings().getProperties().get("differenceCalculation")).getCalculation() == DifferenceCalculation.AVERAGE_TIMES;
    }

    @Override
    public boolean hasStatistics() {
        return getStatistics().contains(getCurrentKey());
    }
}
