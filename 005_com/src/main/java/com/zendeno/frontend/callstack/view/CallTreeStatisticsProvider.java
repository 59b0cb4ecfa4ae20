/*
 * Statistics node for time measurements whose view is a CallTreeStatistics panel. getView and
 * createView both build a new panel on every call, and isDetailed() decides whether that panel
 * uses call or event wording.
 */
package com.zendeno.frontend.callstack.view;

import com.zendeno.frontend.d.display.DetailView;
import com.zendeno.frontend.d.display.Measurement;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;
import com.zendeno.frontend.ui.stats.StatsPanel;
import com.zendeno.display.units.TimeScale;

public class CallTreeStatisticsProvider extends AbstractStatsNode {
    public CallTreeStatisticsProvider(NodeSource source, PanelContext panelContext, TimeScale timeScale) {
        super(source, panelContext, Measurement.TIME, timeScale);
    }


    @Override
    public StatsPanel getView() {
        return new CallTreeStatistics(isDetailed());
    }


    @Override
    public DetailView createView() {
        return getView();
    }
}
