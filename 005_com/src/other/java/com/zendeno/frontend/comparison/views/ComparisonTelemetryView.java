/*
 * Telemetry graph comparing one probe telemetry group across snapshots. readParameters takes the
 * probe key and the group index. The first loadSnapshot builds a ProbeTelemetry from the group's
 * probes, prunes its feed lines to the selected indices and records the group name as a comparison
 * entry. Each snapshot is then read through readTelemetry, which returns the indexed group from
 * that snapshot's metadata.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.agent.probe.structures.TelemetryInfo;
import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.profile.MetaData;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.ProbeTelemetry;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.CompareException;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.chart.ValueModeGraph;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class ComparisonTelemetryView extends ValueModeGraph
{
    private String probeMetaData;
    /**
     * Zero-based index into the probe's telemetry groups; the silent-mode error message prints it
     * one-based.
     */
    private int telemetryIndex;

    /**
     * Built once, on the first loadSnapshot call, and kept for later snapshots.
     */
    private MetricSeries telemetry;

    public ComparisonTelemetryView(ComparisonData model, ComparisonFrame frame)
    {
        super(model, frame);
    }

    @Override
    public void readParameters()
    {
        super.readParameters();

        probeMetaData = (String) getParameter("probeMetaData", getData().getEntries());
        telemetryIndex = (Integer) getParameter("telemetryIndex", getData().getEntries());
    }

    @Override
    public void loadSnapshot(int n, Snapshot snapshot) throws SnapshotException
    {
        // Telemetries and probes are loaded before any group or probe lookup on this snapshot.
        snapshot.loadTelemetries();
        snapshot.loadProbes();

        if (telemetry == null)
        {
            List probes = getTelemetryGroup(snapshot).getProbes();
            telemetry = new ProbeTelemetry(probes, false, false, snapshot);
            applyFeedLineFilter(telemetry);

            getData().addEntry("telemetryGroup",
                    FrontendMessages.getString("telemetry.group.parameter.label"),
                    findTelemetryGroupName(snapshot));
        }

        super.loadSnapshot(n, snapshot);
    }

    private String findTelemetryGroupName(Snapshot snapshot)
    {
        // Entries of level 0 start a group; entries before the first group count on their own
        int index = 0;
        boolean foundGroup = false;
        for (TelemetryInfo telemetryInfo : toTelemetryList(snapshot.findProbe(probeMetaData)
                .getTelemetries()))
        {
            // Example: with entry levels 1 then 0, index 0 names the ungrouped first entry and
            // index 1 the group started by the second.
            if (index == telemetryIndex)
            {
                return telemetryInfo.getName();
            }

            if (telemetryInfo.getLevel() == 0)
            {
                foundGroup = true;
                index++;
            }
            else if (!foundGroup)
            {
                index++;
            }
        }

        // Fallback name when the index runs past the list.
        return "<Unknown>";
    }

    private List<TelemetryInfo> toTelemetryList(List telemetries)
    {
        return telemetries;
    }

    protected ProbeTelemetry getTelemetryGroup(Snapshot snapshot)
    {
        List list = findTelemetryGroups(snapshot).getNamedItems();

        // In silent mode an out-of-range index prints a message and exits the process with status
        // 1 instead of throwing.
        if (FrontendApplication.getInstance().isSilent()
                && (telemetryIndex >= list.size() || telemetryIndex < 0))
        {
            System.err.println("The telemetry group with index " + (telemetryIndex + 1)
                    + " could not be found for the selected probe.");
            System.exit(1);
        }

        if (telemetryIndex >= 0 && list.size() > telemetryIndex)
        {
            return (ProbeTelemetry) list.get(telemetryIndex);
        }

        // Reached for an out-of-range index outside silent mode; the message names the snapshot
        // file.
        throw new CompareException(SnapshotMessages.getString("no.telemetry.data.in.0.alert",
                new Object[] { snapshot.getFile().getName() }));
    }

    private MetaData findTelemetryGroups(Snapshot snapshot)
    {
        return snapshot.getStore().findMetaData(probeMetaData, null);
    }

    @Override
    protected MetricSeries getTelemetry()
    {
        // Before the first snapshot builds the cached telemetry, a probe-type telemetry is created
        // through the base class.
        if (telemetry == null)
        {
            return createTelemetry(TelemetryType.PROBE_TELEMETRY);
        }

        return telemetry;
    }

    private void applyFeedLineFilter(AbstractDataSet telemetry)
    {
        List<Integer> indices = (List<Integer>) getParameter("feedLineIndices", getData().getEntries());
        // An empty index list keeps every feed line; otherwise entries are removed by iteration
        // position. Example: indices [0, 2] over four entries keep the first and the third.
        if (!indices.isEmpty())
        {
            Iterator<?> it = telemetry.getEntries().entrySet().iterator();
            int i = 0;
            while (it.hasNext())
            {
                it.next();
                if (!indices.contains(i))
                {
                    it.remove();
                }

                i++;
            }
        }
    }

    @Override
    public int getOptions()
    {
        // Sets the 2 bit on top of the inherited options.
        return 2 | super.getOptions();
    }

    @Override
    public EnumSet<EventType> getSupportedEvents()
    {
        return EventType.probeEvents;
    }

    @Override
    protected MetricSeries readTelemetry(Snapshot snapshot)
    {
        // Each snapshot supplies its own group at the same index rather than the cached telemetry.
        return getTelemetryGroup(snapshot);
    }
}
