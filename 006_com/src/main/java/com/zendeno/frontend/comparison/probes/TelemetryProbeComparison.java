/*
 * Compares one telemetry group of a probe between two snapshots. refresh reads the probe metadata
 * key and the group index. The first update builds the group's telemetries into one statistic,
 * keeps only the chosen feed lines and stores the group name as a comparison entry. The base class
 * then does the per-snapshot work, selecting each snapshot's telemetry through getGroup. The
 * statistic built on the first update is shared by both snapshot updates.
 */
package com.zendeno.frontend.comparison.probes;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.core.graph.AbstractOverheadPage;
import com.zendeno.core.model2.ProbeData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.core.stats.Event;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.telemetry.TelemetryComparison;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.f.comparison.ComparisonException;

import java.util.Iterator;
import java.util.List;

public class TelemetryProbeComparison extends TelemetryComparison
{
    private static final String COMPARISON_KEY = "zendeno.comparisons.probes.telemetry";
    private String metaData;
    private int groupIndex;
    /**
     * Stays null until the first update; repaintOwner returns it from then on.
     */
    private AbstractStatistic source;

    public TelemetryProbeComparison(
            ComparisonData data,
            SnapshotComparisonFrame snapshotComparisonFrame)
    {
        super(data, snapshotComparisonFrame);
    }

    @Override
    public String getPanelTitle()
    {
        return COMPARISON_KEY;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        metaData = (String) lookupValue("probeMetaData", getData().getEntries());
        groupIndex = ((Integer) lookupValue("telemetryIndex", getData().getEntries())).intValue();
    }

    @Override
    public void update(int index, SnapshotLoader context) throws SnapshotException
    {
        // Probe telemetry must be loaded before the group lookup and before the base update, since
        // both read it.
        context.loadProbeTelemetry();
        // Built only once, from whichever snapshot is updated first.
        if (source == null) {
            List groups = getGroup(context).getTelemetries();
            source = new Event(groups, false, context.getReader());

            filterFeedLines(source);
            getData().getEntries().put("telemetryGroup",
                    new ComparisonEntry("Telemetry group", findGroupName(context)));
        }
        super.update(index, context);
    }

    private String findGroupName(SnapshotLoader context)
    {
        // Example with descriptor types 1, 1, 0 and group index 2: the first two each advance the
        // index because no type 0 has been seen yet, so the third descriptor's name is returned.
        // If no descriptor matches, the result is "<Unknown>".
        int globalIndex = 0;
        boolean hasDefault = false;
        // After the first telemetry of type 0, only telemetries of type 0 advance the index
        for (Iterator iterator = passThrough(context.getProbe(metaData).getTelemetries()).iterator();
                iterator.hasNext();)
        {
            TelemetryDescriptor descriptor = (TelemetryDescriptor) iterator.next();
            if (globalIndex == groupIndex) {
                return descriptor.getName();
            }
            if (descriptor.getType() == 0) {
                hasDefault = true;
                globalIndex++;
            } else if (!hasDefault) {
                globalIndex++;
            }
        }
        return "<Unknown>";
    }

    private List passThrough(List groups)
    {
        return groups;
    }

    protected Event getGroup(SnapshotLoader context)
    {
        List groups = getProbeInfo(context).getEvents();

        // In console mode an out-of-range index prints a 1-based message and ends the process with
        // status 1 instead of throwing.
        if (FrontendApplication.getInstance().isConsoleMode()) {
            if (groupIndex >= groups.size() || groupIndex < 0) {
                System.err.println("The telemetry group with index " + (groupIndex + 1) +
                        " could not be found for the selected probe.");
                System.exit(1);
            }
        }

        // Otherwise an index past the end throws a ComparisonException that names the snapshot
        // file.
        if (groups.size() > groupIndex) {
            return (Event) groups.get(groupIndex);
        } else {
            throw new ComparisonException("No telemetry data can be found in " +
                    context.getFile().getName());
        }
    }

    private ProbeData getProbeInfo(SnapshotLoader context)
    {
        return context.getDataStore().getProbeData(metaData, context.getProbe(metaData));
    }

    @Override
    protected AbstractStatistic repaintOwner()
    {
        // Until update has built the group, a fresh probe telemetry statistic (an empty group) is returned.
        if (source == null) {
            return new Event(null, false, null);
        } else {
            return source;
        }
    }

    // An empty index list keeps all lines
    private void filterFeedLines(AbstractOverheadPage result)
    {
        // Positions follow the iteration order of the series map. For example, indices [0, 2] on
        // four series keep the first and third. contains receives a boxed Integer, so the list
        // must hold Integer values.
        List lineNumbers = (List) lookupValue("feedLineIndices", getData().getEntries());
        if (!lineNumbers.isEmpty())
        {
            Iterator iterator = result.getSeriesMap().entrySet().iterator();
            for (int index = 0; iterator.hasNext(); index++) {
                iterator.next();
                if (!lineNumbers.contains(index)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public int count()
    {
        // Adds flag bit 2 to the parent's flags.
        return 2 | super.count();
    }

    @Override
    protected AbstractStatistic selectTelemetry(SnapshotLoader context)
    {
        // The base class gets each snapshot's telemetry through getGroup, so both sides use the
        // group at the same index.
        return getGroup(context);
    }
}
