/*
 * Statistics comparison of one probe's telemetry across snapshots. It adds a probe selection page
 * and a telemetry group page after the superclass pages, and uses MeasurementFilterOption for the
 * measurement choice. Analyzing snapshot 0 seeds the custom probe list and keeps that snapshot's
 * full probe list, while each later snapshot passes its custom probes to removeProbes.
 * getTelemetries resolves the selected probe to its metadata, either by instantiating a built-in
 * probe class or by finding the custom entry by class name. The group page then narrows those
 * telemetries to the chosen group.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.Telemetry;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.core.statistics.model.StatisticType;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.probes.TelemetryProbeComparison;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison2.AbstractMeasurementComparison;
import com.zendeno.frontend.comparison2.AbstractStatisticsComparison;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.window.options.ExportContext;
import com.zendeno.model.ProbeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProbeTelemetryComparison extends AbstractStatisticsComparison {

    private ProbeSelectionOption probeOption;
    private TelemetryGroupOption telemetryGroupOption;
    /**
     * Full probe list of snapshot 0. While it is null, a custom selection makes getTelemetries
     * return null.
     */
    private List<PayloadEntry> snapshotProbes;

    public ProbeTelemetryComparison(ProbeComparisonSet set) {
        super(set, StatisticType.PROBE_TELEMETRY);
    }

    @Override
    public String getDescription() {
        return "Compares selected telemetry values of a selected probe between two or more snapshots. " +
               "This works for all probes that publish telemetries.";
    }

    @Override
    public void clearSelections() {
        super.clearSelections();
        // Puts the custom list back into the not-analyzed state.
        probeOption.setProbes(null);
    }

    @Override
    public void analyzeSnapshot(int index, SnapshotSession session) throws AnalysisException {
        super.analyzeSnapshot(index, session);
        List<PayloadEntry> filteredProbes = filterProbes(session);
        // Index 0 replaces the list and later indices narrow it, so snapshot 0 has to be analyzed
        // before the others.
        if(index == 0) {
            // The unfiltered list is kept because getTelemetries looks up custom probes by class
            // name in it.
            snapshotProbes = session.getProbes();
            probeOption.setProbes(filteredProbes);
        } else {
            probeOption.removeProbes(filteredProbes);
        }
    }

    private List<PayloadEntry> filterProbes(SnapshotSession session) {
        List<PayloadEntry> probes = session.getProbes();
        List<PayloadEntry> filteredProbes = new ArrayList<PayloadEntry>();
        for (PayloadEntry probe : probes) {
            boolean isBuiltIn = ProbeType.findByAgentClassName(probe.getClassName()) != null;
            // Only the built-in check filters here. Unlike the hot-spot comparison, custom probes
            // without a payload are kept.
            if(!isBuiltIn) {
                filteredProbes.add(probe);
            }
        }
        return filteredProbes;
    }

    @Override
    protected void addDocumentation(List<CliOption> options) {
        super.addDocumentation(options);
        probeOption.addDocumentation(options);
        telemetryGroupOption.addDocumentation(options);
    }

    @Override
    public boolean parseOptions(Properties properties, ExportContext.ExportSettings exportSettings) {
        // Each step runs only when the steps before it succeeded.
        return (super.parseOptions(properties, exportSettings) && probeOption.parseOptions(properties) && telemetryGroupOption.parseOptions(properties));
    }

    @Override
    public boolean requiresAnalysis() {
        // Analysis is required only when custom probes are chosen; built-in metadata comes from
        // instantiating the probe class.
        return super.requiresAnalysis() && probeOption.isCustomSelected();
    }

    @Override
    protected void applyOptions(ComparisonInfo info) {
        super.applyOptions(info);
        // Probe and group entries are written after the superclass entries, in that order.
        probeOption.putOptions(info);
        telemetryGroupOption.putOptions(info);
    }

    @Override
    protected void addExtraComponents(List<ComparisonPage> list) {
        super.addExtraComponents(list);
        // Both pages are created here, so every method that uses them depends on
        // addExtraComponents having run.
        probeOption = new ProbeSelectionOption(this);
        telemetryGroupOption = new TelemetryGroupOption(this);
        list.add(probeOption);
        list.add(telemetryGroupOption);
    }

    public List<Telemetry> getTelemetries() {
        MetaDataImpl metaData = null;
        ProbeType builtInProbe = probeOption.getBuiltInProbe();
        if(builtInProbe != null) {
            metaData = instantiateMetaData(builtInProbe);
        } else {
            if(snapshotProbes == null) return null;
            String probeName = probeOption.getCustomProbeName();
            // There is no break, so when several entries share the class name the last one wins.
            for (PayloadEntry probe : snapshotProbes) {
                if(probe.getClassName().equals(probeName)) {
                    metaData = probe;
                }
            }
        }
        return extractTelemetries(metaData);
    }

    public List<Telemetry> getSelectedTelemetries() {
        return telemetryGroupOption.getSelectedTelemetries();
    }

    private MetaDataImpl instantiateMetaData(ProbeType builtInProbe) {
        try {
            // Creates a temporary instance only to read its metadata. This needs an accessible
            // no-argument constructor.
            Probe probeInstance = (Probe) builtInProbe.getProbeClass().newInstance();
            return (MetaDataImpl) probeInstance.getMetaData();
        } catch (InstantiationException e) {
            // Instantiation failures are printed, and the method returns null.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<Telemetry> extractTelemetries(MetaDataImpl metaData) {
        return metaData.getTelemetries();
    }

    @Override
    protected AbstractMeasurementComparison createMeasurementsComparison() {
        return new MeasurementFilterOption(this);
    }

    @Override
    protected ComparisonPanel createComparison(ComparisonInfo info) {
        return new TelemetryProbeComparison(info, getComparisonContext());
    }

    @Override
    public int getFlags() {
        // Adds bit value 2 to the superclass flags.
        return 2 | super.getFlags();
    }

}
