/*
 * Compares a probe's telemetry values across two or more snapshots. addExtraSteps() creates a
 * ProbeSettings page and a TelemetryGroupStep. Other methods use them, so that hook has to run
 * before the others. onStart() resets the custom list to "not analyzed". update() fills the list
 * from snapshot 0 and narrows it with each later snapshot, keeping snapshot 0's probes for
 * getTelemetries(). fillData() writes the base data, the probe keys and the telemetry group
 * settings in that order, and createMeasurementStep() adds a TelemetryMeasurementComparison.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.session.ProbeType;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.probes.TelemetryProbeComparison;
import com.zendeno.frontend.comparison.memory3.AbstractComparisonStep;
import com.zendeno.frontend.comparison.memory3.MeasurementStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ProbeTelemetryComparison extends AbstractComparisonStep {
    private ProbeSettings probeSettings;
    private TelemetryGroupStep telemetrySettings;
    private Collection probeSnapshots;

    public ProbeTelemetryComparison(ProbeComparison comparison) {
        super(comparison, StatisticType.PROBE_TELEMETRY);
    }

    @Override
    public String getSummary() {
        return "Compares selected telemetry values of a selected probe between two or more snapshots. This works for all probes that publish telemetries.";
    }

    /**
     * Passing null sets customListLoaded to false and leaves the custom radio button enabled with
     * "[not analyzed]" showing, so choosing it prompts for analysis again.
     */
    @Override
    public void onStart() {
        super.onStart();
        probeSettings.updateProbes(null);
    }

    /**
     * Snapshot 0 replaces the list, and each later index removes the probes it lacks, so the list
     * ends up as the custom probes found in every analyzed snapshot.
     */
    @Override
    public void update(int index, SnapshotLoader sl) throws SnapshotException {
        super.update(index, sl);
        List items = collectCommonItems(sl);

        // Only snapshot 0's probes are kept for getTelemetries(), so the telemetries of a custom
        // probe come from that snapshot.
        if (index == 0) {
            probeSnapshots = sl.getProbes();
            probeSettings.updateProbes(items);
        } else {
            probeSettings.updateCustomProbes(items);
        }
    }

    /**
     * Unlike the hot spot comparison, this keeps every probe that does not map to a built-in
     * ProbeType, with no payload filter.
     */
    private List collectCommonItems(SnapshotLoader sl) {
        Collection allProbes = sl.getProbes();

        List filtered = new ArrayList();
        Iterator iterator = allProbes.iterator();
        while (iterator.hasNext()) {
            final Probe3 probe = (Probe3) iterator.next();
            ProbeType probeType = ProbeType.fromProbeClassName(probe.getProbeClassName());
            if (probeType == null) {
                filtered.add(probe);
            }
        }

        return filtered;
    }

    @Override
    protected void addFeatures(List list) {
        super.addFeatures(list);
        probeSettings.addRequiredData(list);
        telemetrySettings.addRequiredItems(list);
    }

    @Override
    public boolean checkProperties(Properties properties, ReportFormat reportFormat) {
        return super.checkProperties(properties, reportFormat) &&
                probeSettings.loadProbeOptions(properties) &&
                telemetrySettings.applyProperties(properties);
    }

    /**
     * Analysis is offered only while the custom probe mode is selected.
     */
    @Override
    public boolean canAnalyze() {
        return super.canAnalyze() && probeSettings.isCustomSelected();
    }

    @Override
    protected void fillData(ComparisonData cd) {
        super.fillData(cd);
        probeSettings.addProbeKeys(cd);
        telemetrySettings.saveSettings(cd);
    }

    /**
     * The probe page is added before the telemetry group page, which sets the order of the steps.
     */
    @Override
    protected void addExtraSteps(List list) {
        super.addExtraSteps(list);
        probeSettings = new ProbeSettings(this);
        telemetrySettings = new TelemetryGroupStep(this);
        list.add(probeSettings);
        list.add(telemetrySettings);
    }

    /**
     * A built-in probe returns the telemetries from its own metadata. A custom probe returns null
     * until snapshot 0 has been processed.
     */
    public List getTelemetries() {
        final ProbeMetaData metaData;

        ProbeType probe = probeSettings.getBuiltInProbe();
        if (probe != null) {
            metaData = probe.getMetaData2();
        } else {
            if (probeSnapshots == null) {
                return null;
            } else {
                String customProbeName = probeSettings.getCustomProbeName();
                MetaDataImpl customProbe = null;
                Iterator iterator = probeSnapshots.iterator();
                while (iterator.hasNext()) {
                    Probe3 p = (Probe3) iterator.next();
                    // The loop does not stop at the first match, so the last probe with the
                    // selected class name wins.
                    if (p.getProbeClassName().equals(customProbeName)) {
                        customProbe = p;
                    }
                }
                // A snapshot's Probe3 is agent metadata (MetaDataImpl), not the frontend ProbeMetaData.
                return customProbe.getTelemetries();
            }
        }

        return extractTelemetries(metaData);
    }


    public List getSelectedTelemetries() {
        return telemetrySettings.getComparedGroups();
    }

    private List extractTelemetries(ProbeMetaData metaData) {
        return metaData.getTelemetries();
    }

    @Override
    protected MeasurementStep createMeasurementStep() {
        return new TelemetryMeasurementComparison(this);
    }

    @Override
    protected ComparisonPanel createResult(ComparisonData cd) {
        return new TelemetryProbeComparison(cd, getFrontend());
    }

    /**
     * Sets bit 1 on top of the superclass value with a bitwise OR. For example, a superclass value
     * of 1 gives 3, while 2 stays 2.
     */
    @Override
    public int count() {
        return 2 | super.count();
    }
}
