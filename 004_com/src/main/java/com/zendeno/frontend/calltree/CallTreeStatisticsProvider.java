/*
 * Statistics provider for the call tree, measured in time units on the given display scale. Each
 * call to getStatistics builds a new CallTreeStatisticsText whose wording for calls or events
 * follows isCallBased(), so no text object is kept between calls.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.backend.display.scale.TimeScale;
import com.zendeno.frontend.display.base.Statistics;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.views.toolbar.statistics.AbstractStatisticsProvider;
import com.zendeno.frontend.views.toolbar.statistics.AbstractStatisticsText;
import com.zendeno.frontend.views.toolbar.statistics.StatisticsOwner;
import com.zendeno.frontend.views.toolbar.statistics.StatisticsSource;

public class CallTreeStatisticsProvider extends AbstractStatisticsProvider {
    public CallTreeStatisticsProvider(StatisticsOwner subTree, StatisticsSource statisticsSource, TimeScale displayScale) {
        super(subTree, statisticsSource, StatisticsUnit.TIME, displayScale);
    }

    @Override
    public AbstractStatisticsText createStatistics() {
        return new CallTreeStatisticsText(isCallBased());
    }

    @Override
    public Statistics getStatistics() {
        // Delegates to createStatistics, so every request builds a new text.
        return createStatistics();
    }
}
