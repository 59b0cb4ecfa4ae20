/*
 * Builds the GC summary table from three accumulators, for pauses, young collections and old
 * collections, plus a GcTimes.Combined built from the young and old ones for the all-collections
 * rows. Each StatProperty reads its number live from one of these, so updating the accumulators
 * and firing a data change refreshes every row. The rows are the pause statistics with a count,
 * the all-collections statistics without a count, then young and old group rows, each holding its
 * own statistics with a count, under the all-collections category.
 */
package com.zendeno.frontend.gc.view.property;

import com.welneria.framework.gui.grid.GroupProperty;
import com.jidesoft.grid.Property;
import com.zendeno.core.comm.data.GcReport;
import com.zendeno.core.session.GcTimes;
import com.zendeno.core.session.SessionState;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.util.ArrayList;
import java.util.List;

public class GcSummaryModel extends PropertyModel<Property> {

    private GcTimes.Accumulator pauseStats;
    private GcTimes.Accumulator youngStats;
    private GcTimes.Accumulator oldStats;
    private GcTimes totalStats;

    @Override
    protected List<Property> createProperties() {
        // The accumulators are created here rather than in field initializers because this method
        // runs inside the superclass constructor; an initializer would run afterwards and replace
        // objects the rows already hold.
        pauseStats = new GcTimes.Accumulator();
        youngStats = new GcTimes.Accumulator();
        oldStats = new GcTimes.Accumulator();
        totalStats = new GcTimes.Combined(youngStats, oldStats);

        List<Property> result = new ArrayList<>();
        addStatRows(result, ProbeMessages.getString("pause.times.title"), pauseStats, true, true);

        String totalCollections = ProbeMessages.getString("all.collections.total.times.title");
        addStatRows(result, totalCollections, totalStats, false, false);

        addCategory(result, ProbeMessages.getString("young.collections.total.times.title"), totalCollections, youngStats, false);
        addCategory(result, ProbeMessages.getString("old.collections.total.times.title"), totalCollections, oldStats, false);

        return result;
    }

    /**
     * The pauseStats parameter shadows the field and only selects the pause or GC wording.
     * addCount adds a count row first, so each call adds 4 or 3 rows.
     */
    private void addStatRows(List<Property> result, String category, GcTimes stats, boolean pauseStats, boolean addCount) {
        if (addCount) {
            result.add(new StatProperty(pauseStats ? ProbeMessages.getString("pause.count.title") : ProbeMessages.getString("gc.count.title"), GcTimes::getCount, stats, StatisticsUnit.COUNT, category));
        }
        result.add(new StatProperty(pauseStats ? ProbeMessages.getString("average.pause.title") : ProbeMessages.getString("average.gc.time.title"), GcTimes::getAverage, stats, StatisticsUnit.TIME, category));
        result.add(new StatProperty(pauseStats ? ProbeMessages.getString("maximum.pause.title") : ProbeMessages.getString("maximum.gc.time.title"), GcTimes::getMaximum, stats, StatisticsUnit.TIME, category));
        result.add(new StatProperty(pauseStats ? ProbeMessages.getString("sum.of.pauses.title") : ProbeMessages.getString("total.gc.time.title"), GcTimes::getTotal, stats, StatisticsUnit.TIME, category));
    }

    private void addCategory(List<Property> result, String title, String category, GcTimes stats, boolean pauseStats) {
        List<Property> children = new ArrayList<>();
        // The children get no category of their own; the group row carries the category and nests
        // them.
        addStatRows(children, null, stats, pauseStats, true);
        GroupProperty catProperty = new GroupProperty(title);
        catProperty.setCategory(category);
        catProperty.addChildren(0, children);
        result.add(catProperty);
    }

    @Override
    public void reset() {
        // No table change is fired here, so the table repaints cleared values only on its next
        // update.
        pauseStats.reset();
        youngStats.reset();
        oldStats.reset();
    }

    @Override
    public void applySnapshot(SessionState snapshot) {
        pauseStats.update(snapshot.getPauseTimes());
        youngStats.update(snapshot.getYoungTimes());
        oldStats.update(snapshot.getOldTimes());

        // Rows read their values live, so a single data-changed event is enough to redraw them
        // all.
        fireTableDataChanged();
    }

    @Override
    public void writeSnapshot(SessionState state) {
        // Only the three accumulators are saved; the combined statistics are rebuilt from young
        // and old and are not written.
        state.setPauseTimes(pauseStats.getData());
        state.setYoungTimes(youngStats.getData());
        state.setOldTimes(oldStats.getData());
    }

    public void refreshFrom(GcReport objectStatsAdded) {
        pauseStats.update(objectStatsAdded.getPauseTimes());
        youngStats.update(objectStatsAdded.getYoungTimes());
        oldStats.update(objectStatsAdded.getOldTimes());

        fireTableDataChanged();
    }
}
