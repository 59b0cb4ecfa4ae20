package com.zendeno.core.data.stats;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.profile.LineColors;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.Series;
import com.zendeno.core.stats.SimpleSeries;
import com.zendeno.core.stats.StatisticType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data set of one probe telemetry group: one series per member telemetry, in the order of the
 * agent's data vectors, and for a stacked group of several members a total series. The values
 * come from the probe telemetry responses that TelemetryView applies, not from the status message.
 */
public class ProbeStatistic extends AbstractStatistic {

    private List members;
    private boolean stacked;
    private List seriesList = new ArrayList();
    private SeriesData summary;

    public ProbeStatistic(List members, boolean stacked, SessionOwner owner) {
        super(owner, StatisticType.PROBE_TELEMETRY);
        this.members = members;
        this.stacked = stacked;
        // The series depend on the members, which are only set now.
        reload();
    }

    @Override
    protected boolean shouldRefresh() {
        return false;
    }

    /**
     * The total series is kept outside the series map, so it is neither stacked nor drawn with the
     * member series.
     */
    @Override
    protected void initSeries() {
        seriesList = new ArrayList();
        summary = null;
        if (members == null) {
            return;
        }
        for (int i = 0; i < members.size(); i++) {
            TelemetryDescriptor member = (TelemetryDescriptor) members.get(i);
            SeriesData data = new SeriesData(this, new SimpleSeries(member.getName(), LineColors.getPaletteColor(i), Integer.valueOf(i)));
            if (i == 0) {
                addPrimarySeries(data);
            } else {
                addSeries(data);
            }
            seriesList.add(data);
        }
        if (stacked && members.size() > 1) {
            summary = new SeriesData(this, new SimpleSeries("Total", Color.BLACK, Integer.valueOf(members.size())));
        }
    }

    @Override
    public Series getDefaultSeries() {
        return seriesList.isEmpty() ? null : ((SeriesData) seriesList.get(0)).getSeries();
    }

    public List getSeriesList() {
        return seriesList;
    }

    public boolean isStacked() {
        return stacked;
    }

    /**
     * The member series in data vector order, followed by the total series if asked for and present.
     */
    public Iterator getEntries(boolean withSummary) {
        List entries = new ArrayList(seriesList);
        if (withSummary && summary != null) {
            entries.add(summary);
        }
        return entries.iterator();
    }

    public SeriesData getSummary() {
        return summary;
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        // probe telemetries arrive as probe telemetry responses, see TelemetryView
    }
}
