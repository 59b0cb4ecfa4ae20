/*
 * Callback interface that telemetry views use to reach their container. Implementors must supply
 * the feed options, interval selection handling and range visibility. The other hooks default to
 * doing nothing or returning null. getTelemetryFeeds derives the feeds from a snapshot by
 * selecting data by the option's probe name and definition.
 */
package com.zendeno.frontend.probe.telemetry;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.d.telemetry.ProbeTelemetry;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.chart.Interval;
import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.ui.display.chart.actions.ClearSelectionsAction;

import java.util.List;

public interface TelemetryViewHost
{
    ProbeModel getFeedOptions();

    default void addExportParameters(List<ItemDescriptor> parms)
    {
    }

    default void setZoomLevel(int zoomLevel, TelemetryView source)
    {
    }

    default List<ProbeTelemetry> getTelemetryFeeds(GcSnapshot gcSnapshot)
    {
        var options = getFeedOptions();
        // The probe name and definition together pick which probe's data the snapshot returns.
        var feedData = gcSnapshot.select(options.getProbeName(), options.getProbeDef());
        return feedData.getFeeds();
    }

    default void addToViewMenu(MenuBuilder menuBuilder)
    {
    }

    void addSelection(int startIndex, int endIndex, IntervalSelectionChart<?> source);

    void setRangeVisible(boolean visible);

    default List<Interval> getSelectionRegions()
    {
        // Null means no selection regions are available.
        return null;
    }

    default ClearSelectionsAction getClearSelectionsAction()
    {
        // TelemetryView.getClearAction treats null as "use the inherited action".
        return null;
    }
}
