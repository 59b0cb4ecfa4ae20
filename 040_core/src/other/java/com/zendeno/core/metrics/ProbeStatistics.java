/*
 * Holds one series per probe measurement, built by initialize with each series indexed from 0.
 * This class calls initialize itself once the probe list is set, either in the public constructor
 * or after readFrom has read the list. accumulate takes no data from telemetry responses. The
 * stored form is the probe count, then each probe, then the base state.
 */
package com.zendeno.core.metrics;

import com.zendeno.agent.probe.structures.ProbeMeasurement;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;
import com.zendeno.core.comm.data.TelemetryArrayResponse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class ProbeStatistics extends MetricBase {

    private List<ProbeMeasurement> probes;


    /**
     * Uses the private constructor, which leaves probes null until readFrom fills the list.
     */
    public static ProbeStatistics read(DataInput data, int version, ChartHost eventHandler) throws IOException {
        ProbeStatistics probeStatistics = new ProbeStatistics(eventHandler);
        probeStatistics.readFrom(data, version);
        return probeStatistics;
    }


    public ProbeStatistics(List<ProbeMeasurement> probes, ChartHost eventHandler) {
        super(eventHandler, TelemetryType.PROBE_TELEMETRY);
        this.probes = probes;
        initialize();
    }


    public List<ProbeMeasurement> getProbes() {
        return probes;
    }


    private ProbeStatistics(ChartHost eventHandler) {
        super(eventHandler, TelemetryType.PROBE_TELEMETRY);
    }


    /**
     * Initialization is left to this class, which calls initialize explicitly once probes is set,
     * since createEntries iterates that list.
     */
    protected boolean isAutoInitialized() {
        return false;
    }


    public StatisticKey getPrimaryKey() {
        // Returns the key of the series built for the first probe, which is stored under the boxed
        // index 0; at least one probe is required.
        return ((Series) getSeriesMap().get(_Integer.valueOf(0))).getKey();
    }


    protected void createEntries() {
        for(int i = 0; i < probes.size(); i++) {
            ProbeMetric m = new ProbeMetric(probes.get(i), i);
            addSeries(new Series(this, m));
        }
    }


    public Unit getUnit() {
        // Unit and scale come from the first probe alone, so an empty list throws
        // IndexOutOfBoundsException.
        return probes.get(0).getUnit();
    }


    public float getScale() {
        return probes.get(0).getScale();
    }


    
    protected void accumulate(TelemetryArrayResponse values) {
    }


    public void writeTo(DataOutput data) throws IOException {
        data.writeInt(probes.size());
        for(ProbeMeasurement probe : probes) {
            probe.write(data);
        }

        super.writeTo(data);
    }


    public boolean readFrom(DataInput data, int version) throws IOException {
        probes = new ArrayList<ProbeMeasurement>();
        
        int n = data.readInt();
        for(int i = 0; i < n; i++) {
            probes.add(ProbeMeasurement.read(data, version));
        }
        
        // The series are rebuilt from the newly read probes before super.readFrom runs.
        initialize();
        return super.readFrom(data, version);
    }
    
}
