/*
 * Accumulates GC pause and collection durations and shows them as rows of count, average, maximum
 * and total. Three accumulators hold pause, young and old figures. A composite over young and old
 * gives the combined collection rows, and young and old each also appear as a nested group under
 * the combined category. Live updates and loaded snapshots both add into the accumulators rather
 * than replacing them, and writeSnapshot stores their current state for saving.
 */
package com.zendeno.frontend.gcview2;

import com.welneria.framework.gui.property2.PropertyItem;
import com.jidesoft.grid.Property;
import com.zendeno.core.snapshot.GcUpdateData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.LoadStats;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.util.ArrayList;
import java.util.List;

public class GcPauseModel extends PropertyModel<Property> {

    /**
     * These fields must stay without initializers. createProperties assigns them from the
     * superclass constructor, and an initializer would run afterwards and replace the accumulators
     * the rows already point to.
     */
    private LoadStats.Accumulator pauseStats;
    private LoadStats.Accumulator youngStats;
    private LoadStats.Accumulator oldStats;
    private LoadStats allStats;

    @Override
    protected List<Property> createProperties() {
        this.pauseStats = new LoadStats.Accumulator();
        this.youngStats = new LoadStats.Accumulator();
        this.oldStats = new LoadStats.Accumulator();
        // CompositeStats is given youngStats and oldStats themselves; reset and the add methods
        // only ever touch those two, never allStats.
        this.allStats = new LoadStats.CompositeStats(youngStats, oldStats);

        List<Property> properties = new ArrayList<>();

        String pauseCategory = ProbeMessages.getString("pause.times.title");
        // Pause rows are count, average, maximum and sum with pause wording; the combined rows
        // below leave out the count and use GC time wording.
        addStatRows(properties, pauseCategory, pauseStats, true, true);

        String allCollectionsCategory = ProbeMessages.getString("all.collections.total.times.title");
        addStatRows(properties, allCollectionsCategory, allStats, false, false);

        addCategory(properties, ProbeMessages.getString("young.collections.total.times.title"), allCollectionsCategory, youngStats, false);
        addCategory(properties, ProbeMessages.getString("old.collections.total.times.title"), allCollectionsCategory, oldStats, false);

        return properties;
    }

    /**
     * Rows are added in the order count (only if showCount), average, maximum, total. Each reads
     * its figure through a lambda on the same stats object at display time, so no row stores a
     * value.
     */
    private void addStatRows(List<Property> properties, String category, LoadStats stats, boolean showPauseLabels, boolean showCount) {
        if (showCount) {
            properties.add(new GcStatProperty(
                    showPauseLabels ? ProbeMessages.getString("pause.count.title") : ProbeMessages.getString("gc.count.title"),
                    s -> s.getCount(),
                    stats, StatisticsUnit.COUNT, category));
        }
        properties.add(new GcStatProperty(
                showPauseLabels ? ProbeMessages.getString("average.pause.title") : ProbeMessages.getString("average.gc.time.title"),
                s -> s.getAverage(),
                stats, StatisticsUnit.TIME, category));
        properties.add(new GcStatProperty(
                showPauseLabels ? ProbeMessages.getString("maximum.pause.title") : ProbeMessages.getString("maximum.gc.time.title"),
                s -> s.getMax(),
                stats, StatisticsUnit.TIME, category));
        properties.add(new GcStatProperty(
                showPauseLabels ? ProbeMessages.getString("sum.of.pauses.title") : ProbeMessages.getString("total.gc.time.title"),
                s -> s.getSum(),
                stats, StatisticsUnit.TIME, category));
    }

    private void addCategory(List<Property> properties, String displayName, String parentCategory, LoadStats categoryStats, boolean onlyPause) {
        List<Property> children = new ArrayList<>();
        // Children get no category of their own and show under the PropertyItem, which sits in the
        // combined category. onlyPause is passed as the label switch, false at both calls, so
        // children use GC wording and include a count.
        addStatRows(children, null, categoryStats, onlyPause, true);
        PropertyItem parentProperty = new PropertyItem(displayName);
        parentProperty.setCategory(parentCategory);
        parentProperty.addChildren(0, children);
        properties.add(parentProperty);
    }

    @Override
    public void reset() {
        pauseStats.reset();
        youngStats.reset();
        oldStats.reset();
    }

    @Override
    public void applySnapshot(GcSnapshot snapshot) {
        // Adds onto the current totals, so loading a snapshot into a model that already holds data
        // merges the two.
        this.pauseStats.add(snapshot.getPauseStats());
        this.youngStats.add(snapshot.getYoungStats());
        this.oldStats.add(snapshot.getOldStats());
        fireTableDataChanged();
    }

	@Override
	public void writeSnapshot(GcSnapshot snapshot) {
		snapshot.setPauseStats(pauseStats.snapshot());
		snapshot.setYoungStats(youngStats.snapshot());
		snapshot.setOldStats(oldStats.snapshot());
	}
    public void applyData(GcUpdateData data) {
        this.pauseStats.add(data.getNewPauseNanos());
        this.youngStats.add(data.getNewYoungCollectionNanos());
        this.oldStats.add(data.getNewOldCollectionNanos());
        fireTableDataChanged();
    }

}
