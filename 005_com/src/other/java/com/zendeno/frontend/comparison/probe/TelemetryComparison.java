/*
 * Compares the telemetry values of one chosen probe across snapshots. addExtraTabs inserts a probe
 * selector and a telemetry group panel, and ComparisonTab.addSteps then appends its selector panel
 * and the measurements step after them. The first loaded snapshot sets the selectable probes and
 * the custom probe metadata. Later snapshots pass their probes to removeProbes.
 * getProbeTelemetries turns the chosen probe into its telemetry list, which fills
 * TelemetryGroupPanel. getGroupTelemetries then feeds TelemetryMeasurementSelection. Bookmark mode
 * is always reported.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.CustomProbeMetaData;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryInfo;
import com.zendeno.base.BuiltinProbe;
import com.zendeno.base.bookmark.Bookmark;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.core.data.feed.TelemetryKind;
import com.zendeno.core.recording.RecordingEvent;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.ComparisonMessages;
import com.zendeno.frontend.comparison.view.ComparisonView;
import com.zendeno.frontend.comparison.view.ParameterGroup;
import com.zendeno.frontend.comparison.view.probe.ProbeTelemetryView;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.base.ComparisonTab;
import com.zendeno.frontend.comparison.base.MeasurementsTab;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public class TelemetryComparison  extends ComparisonTab  {

    private ProbeComparisonPage probeSelector;
    private TelemetryGroupPanel telemetryGroupSelector;
    /**
     * Custom probe metadata from the snapshot at index 0; it stays null until that snapshot loads
     * and is used to resolve custom probe names.
     */
    private Collection<CustomProbeMetaData> probes;

    public TelemetryComparison(ProbeComparisonWizard wizard) {
        super(wizard, TelemetryKind.PROBE_TELEMETRY);
    }

    @Override
    public String getDescription()
    {
        return ComparisonMessages.getStringOrDefault("comparison.probe.telemetries", "Compares selected telemetry values of a selected probe between two or more snapshots. This works for all probes that publish telemetries.");
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the probe choices after the base reset.
        probeSelector.setProbes(null, null);
    }

    @Override
    public void onSnapshotLoaded(int i, Snapshot snapshot) throws SnapshotException {

        super.onSnapshotLoaded(i, snapshot);

        List probes = collectProbes(snapshot, false);
        List threads = collectThreads(snapshot);
        // Only the first snapshot defines the probe list and metadata, and the others go through
        // removeProbes.
        if (i == 0) {
            this.probes = snapshot.getProbes();
            probeSelector.setProbes(probes, threads);
        } else
            probeSelector.removeProbes(probes, collectThreads(snapshot));
    }

    @Override
    protected void addConsoleOptions(List<ConsoleOption> args) {
        super.addConsoleOptions(args);
        probeSelector.addConsoleOptions(args);
        telemetryGroupSelector.addCommandOptions(args);
    }
    @Override

    public boolean readSettings(Properties properties, Bookmark bookmark) {
        // Settings are read in the order base, probe, then group, and reading stops at the first
        // one that fails.
        return super.readSettings(properties, bookmark) && probeSelector.loadFromProperties(properties) &&
                telemetryGroupSelector.readSettings(properties);
    }@Override
    public boolean isBookmarkMode() {
        // Because this is always true, ComparisonTab.reset never clears the selector panel for
        // this comparison.
        return true;
    }@Override
    protected void writeSettings(ParameterGroup groupBuilder) {
        super.writeSettings(groupBuilder);
        // Probe and group parameters are written after the base settings.
        probeSelector.addParameters(groupBuilder);
        telemetryGroupSelector.writeSettings(groupBuilder);
    }@Override
    protected void addExtraTabs(List<ComparisonStep> steps) {
        super.addExtraTabs(steps);
        // Both steps are built here, so they exist before any reset, settings or loading call uses
        // them.
        probeSelector = new ProbeComparisonPage(this);
        telemetryGroupSelector = new TelemetryGroupPanel(this);
        steps.add(probeSelector);
        steps.add(telemetryGroupSelector);
    }

    /**
     * A built-in probe chosen in the selector takes precedence. Otherwise the custom probe name is
     * matched against the stored metadata, and if several match, the last one wins. The method
     * returns null before any snapshot has loaded, an empty list when nothing matches, and
     * otherwise the probe's telemetries.
     */
    public List<TelemetryInfo> getProbeTelemetries() {
        MetaDataImpl metaData = null;
        BuiltinProbe builtinProbe = probeSelector.getBuiltinProbe();
        if (builtinProbe != null)
            metaData = builtinProbe.getMetaData2();
        else {
            if (probes == null)
                return null;
            String customProbeName = probeSelector.getCustomProbeName();
            for (CustomProbeMetaData probe : probes)
                if (probe.getName().equals(customProbeName))
                    metaData = probe;
        }
        if (metaData == null)
            return Collections.emptyList();
        return telemetriesOf(metaData);
    }

    public List<TelemetryInfo> getGroupTelemetries() {
        return telemetryGroupSelector.getSelectedGroupTelemetries();
    }
    
    private List<TelemetryInfo> telemetriesOf(MetaDataImpl mdi) {
        return mdi.getTelemetries();
    }

    @Override
    protected MeasurementsTab createMeasurementsTab() {
        return new TelemetryMeasurementSelection(this);
    }

    @Override
    protected ComparisonView createView(ParameterGroup feed) {
        return new ProbeTelemetryView(feed, getSettingsName());
    }

    @Override
    public int getMode() {
        // Adds bit 2 to the base mode; ComparisonTab already sets 0x10, so the result includes at
        // least 0x12.
        return 2 | super.getMode();
    }

    @Override
    public EnumSet<RecordingEvent> getRequiredEvents() {
        // Snapshots must contain probe events.
        return RecordingEvent.probeEvents;
    }

}
