/*
 * Compares one telemetry group of a probe across snapshots. restoreState reads the probe key and
 * group index. The first fillRow loads telemetry and probes, builds the shared telemetry data from
 * the selected group's probes, drops unselected lines, and stores the group name as an entry. The
 * inherited fillRow then copies each session's values into that shared data, one column per row
 * index. Before any fill, getTelemetryData hands out an empty placeholder metric.
 */
package com.zendeno.frontend.comparison.probes;

import com.zendeno.agent.probe.structures.TelemetryInfo;
import com.zendeno.core.session.SnapshotException;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.core.statistics.ProbeStatistics;
import com.zendeno.core.statistics.Series;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.core.statistics2.ProbeTelemetry;
import com.zendeno.core.statistics.telemetry.TelemetryType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonException;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.telemetry.AbstractTelemetryComparison;

import java.util.Iterator;
import java.util.List;

public class TelemetryProbeComparison extends AbstractTelemetryComparison
{
    private static final String TELEMETRY_ID = "zendeno.comparisons.probes.telemetry";

    /**
     * Key of the probe whose telemetry groups are searched, taken from the "probeMetaData" entry.
     */
    private String                probeKey;
    /**
     * Zero-based index of the telemetry group; error messages show it one-based.
     */
    private int                   telemetryIndex;
    /**
     * Shared across all rows. It is built only on the first fillRow, so later snapshots fill
     * columns of the same lines.
     */
    private Metric              telemetryData;

    public TelemetryProbeComparison(ComparisonInfo info, SnapshotComparisonFrame window)
    {
        super(info, window);
    }

    @Override
    public String getTypeId()
    {
        return TELEMETRY_ID;
    }

    @Override
    public void restoreState()
    {
        super.restoreState();

        probeKey = (String) lookup("probeMetaData", getInfo().getEntries());
        // The stored value is unboxed here, so the entry must hold an Integer.
        telemetryIndex = (Integer) lookup("telemetryIndex", getInfo().getEntries());
    }

    @Override
    public void fillRow(int index, SnapshotSession s) throws SnapshotException
    {
        // Telemetry and probes are loaded before the group is selected, because both
        // selectTelemetryGroup and getGroupName read them from the session.
        s.loadTelemetry();
        s.loadProbes();

        // Built only once, from the first session filled; later sessions only add their values
        // through super.fillRow.
        if (telemetryData == null)
        {
            ProbeTelemetry probeTelemetry = selectTelemetryGroup(s);
            List telemetries = probeTelemetry.getProbes();
            
            telemetryData = new ProbeTelemetry(telemetries, s);
            filterFeedLines(telemetryData);
            getInfo().getEntries().put("telemetryGroup", new ComparisonEntry("Telemetry group", getGroupName(s)));
        }
        
        super.fillRow(index, s);
    }
    
    /**
     * Finds the name of the telemetry at the group index. Once a type 0 entry is reached, only
     * type 0 entries advance the count, and an entry is returned when the count matches before it
     * is applied. For example, with types 1, 1, 0 and index 2, the third entry's name is returned.
     * "<Unknown>" is returned when no entry matches.
     */
    private String getGroupName(SnapshotSession s)
    {
        int currentIndex = 0;
        boolean isGroupStarted = false;
        List<TelemetryInfo> telemetries = asTelemetryList(s.findProbe(probeKey).getTelemetries());
        for (TelemetryInfo telemetryInfo : telemetries)
        {
            if (currentIndex == telemetryIndex)
                return telemetryInfo.getName();
                
            // Until the first group entry, every telemetry counts as a group of its own
            if (telemetryInfo.getType() == 0)
            {
                isGroupStarted = true;
                ++currentIndex;
            }
            else if (!isGroupStarted)
                ++currentIndex;
        }
        return "<Unknown>";
    }
    
    @SuppressWarnings("unchecked")
    private List<TelemetryInfo> asTelemetryList(List list)
    {
        return list;
    }


    @Override
    protected ProbeTelemetry selectTelemetryGroup(SnapshotSession s)
    {
        ProbeStatistics probeStatistics = findProbe(s);
        List groups = probeStatistics.getGroups();
        // Without a GUI, an index outside the group list prints a one-based message and ends the
        // process with status 1 instead of throwing.
        if (FrontendApplication.getInstance().isNoGui())
        {
            if (telemetryIndex >= groups.size() || telemetryIndex < 0)
            {
                System.err.println("The telemetry group with index " + (telemetryIndex + 1) + 
                " could not be found for the selected probe.");
                System.exit(1);
            }
        }
        // Otherwise, an index past the end of the group list becomes a ComparisonException naming
        // the snapshot file.
        if (groups.size() > telemetryIndex)
            return (ProbeTelemetry) groups.get(telemetryIndex);
        
        throw new ComparisonException("No telemetry data can be found in " + s.getFile().getName());
    }

    private ProbeStatistics findProbe(SnapshotSession s)
    {
        return s.getAnalysis().getProbe(probeKey, null);
    }

    @Override
    protected Metric getTelemetryData()
    {
        // Before the first fillRow, a fresh empty probe telemetry metric is returned, so a view
        // can be built before any data exists.
        if (telemetryData == null)
            return createTelemetryData(TelemetryType.PROBE_TELEMETRY);
        return telemetryData;
    }
    
    /**
     * Keeps only the entries whose position in iteration order is listed in "feedLineIndices". For
     * example, indices 0 and 2 over four lines keep the first and third. An empty list keeps every
     * line.
     */
    private void filterFeedLines(Series series)
    {
        @SuppressWarnings("unchecked")
        List<Integer> feedLineIndices = (List) lookup("feedLineIndices", getInfo().getEntries());
        if (feedLineIndices.isEmpty())
            return;
        Iterator iter = series.getEntries().entrySet().iterator();
        int index = 0;
        while (iter.hasNext())
        {
            iter.next();
            if (!feedLineIndices.contains(index))
                iter.remove();
            ++index;
        }
    }

    @Override
    public int getFlags()
    {
        return 2 | super.getFlags();
    }
}
