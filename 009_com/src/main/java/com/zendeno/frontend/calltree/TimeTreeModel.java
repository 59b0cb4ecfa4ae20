/*
 * Statistics model for time-based trees. Whenever statistics are requested, it builds a new
 * `CallStatistics` object, whose wording follows `isCountingCalls`.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.result.common.Statistics;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.toplevel.common.statistics.StatisticsContext;
import com.zendeno.frontend.toplevel.common.statistics.StatisticsTreeView;
import com.zendeno.frontend.toplevel.common.statistics.TreeStatistics;
import com.zendeno.frontend.toplevel.common.statistics.TreeStatisticsModel;

public class TimeTreeModel extends TreeStatisticsModel {

    public TimeTreeModel(StatisticsTreeView jTree, StatisticsContext context, TimeScale timeScale) {
        super(jTree, context, StatisticsUnit.TIME, timeScale);
    }

    @Override
    public TreeStatistics createStatistics() {
        return new CallStatistics(isCountingCalls());
    }

    @Override
    public Statistics getStatistics() {
        // Nothing is cached. Each call constructs a `CallStatistics`, and that constructor runs
        // `compute` every time.
        return createStatistics();
    }
}
