/*
 * Supplies the column setup for the allocation results table: headings whose wording changes when
 * the data comes from events, the settings key under which the table state is stored, and units
 * that show values as sizes and counts as plain counts.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.views.model.table.CountResultsView;

public class AllocationColumns extends CountResultsView {
    public AllocationColumns(AllocationTreeTableModel model) {
        super(model);
    }

    @Override
    protected final String getValueColumnName() {
        // Event data takes its value heading from the snapshot message bundle, and other data
        // takes it from the frontend bundle.
        return this.isEventData() ? SnapshotMessages.getString("jfr.allocated.memory.column") : FrontendMessages.getMessage("allocated.memory.column");
    }

    @Override
    protected final String getCountColumnName() {
        // Both count headings come from the frontend bundle; only the key differs for event data.
        return this.isEventData() ? FrontendMessages.getMessage("jfr.allocations.column") : FrontendMessages.getMessage("allocations.column");
    }

    @Override
    protected String getSettingsKey() {
        return AllocationKeys.SETTINGS_KEY;
    }

    @Override
    public StatisticsUnit getValueUnit() {
        return StatisticsUnit.SIZE;
    }

    @Override
    public StatisticsUnit getCountUnit() {
        return StatisticsUnit.COUNT;
    }
}
