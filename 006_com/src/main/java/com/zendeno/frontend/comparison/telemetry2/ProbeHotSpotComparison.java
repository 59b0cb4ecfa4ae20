/*
 * Compares the hot spots of one probe between two snapshots. A ProbeSettings page, created in
 * addExtraOptions(), chooses the probe, and a ProbeHotSpotSelector supplies the call-time options.
 * When the first snapshot result arrives, the custom probe list is filled from that snapshot. When
 * the second arrives, the list is narrowed to the probes that both snapshots contain. fillData()
 * records the chosen probe before the superclass data, and checkProperties() requires the probeid
 * property.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.session.ProbeType;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.probes.HotspotProbeComparison;
import com.zendeno.frontend.comparison.threads.CallTimeComparisonPage;
import com.zendeno.frontend.comparison.threads.ThreadSelectionComparison;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ProbeHotSpotComparison extends ThreadSelectionComparison {
    private ProbeSettings settings;

    public ProbeHotSpotComparison(ProbeComparison probeComparison) {
        super(probeComparison);
    }

    @Override
    public String getTitle() {
        return "Probe hot spot comparison";
    }

    @Override
    public String getLabel() {
        return "ProbeHotSpots";
    }

    @Override
    public String getSummary() {
        return "Calculates a comparison of the hot spots of a selected probe between two snapshots. This works for all probes that show a hot spots view.";
    }

    @Override
    protected ComparisonPanel createResult(ComparisonData cd) {
        return new HotspotProbeComparison(cd, getFrontend());
    }

    @Override
    public boolean requiresDistinct() {
        return true;
    }

    /**
     * Returns the probe-specific selector, which hides the aggregation control.
     */
    @Override
    protected CallTimeComparisonPage createOptions() {
        return new ProbeHotSpotSelector(this);
    }

    /**
     * settings is assigned only here, and fillData, addFeatures, checkProperties and the result
     * callbacks all use it, so this hook has to run before any of them.
     */
    @Override
    protected void addExtraOptions(List list) {
        super.addExtraOptions(list);
        settings = new ProbeSettings(this);
        list.add(settings);
    }

    /**
     * The probe keys are written before the superclass data.
     */
    @Override
    protected void fillData(ComparisonData cd) {
        settings.addProbeKeys(cd);
        super.fillData(cd);
    }

    @Override
    protected void addFeatures(List list) {
        super.addFeatures(list);
        settings.addRequiredData(list);
    }

    /**
     * The superclass check runs first, and a missing or empty probeid fails the check after it.
     */
    @Override
    public boolean checkProperties(Properties properties, ReportFormat reportFormat) {
        return super.checkProperties(properties, reportFormat)
                && settings.loadProbeOptions(properties);
    }

    /**
     * The first snapshot supplies the full custom probe list. A non-null list also marks the
     * custom list as loaded in ProbeSettings.
     */
    @Override
    protected void onFirstResult(SnapshotLoader sl) {
        super.onFirstResult(sl);
        settings.updateProbes(collectThreadNames(sl));
    }

    /**
     * The second snapshot only filters the list: probes whose class name it lacks are removed. For
     * example, if the first snapshot has A and B and the second has B, the box ends up with just
     * B.
     */
    @Override
    protected void onSecondResult(SnapshotLoader sl) {
        super.onSecondResult(sl);
        settings.updateCustomProbes(collectThreadNames(sl));
    }

    /**
     * Returns the probes in the snapshot that do not map to a built-in ProbeType, keeping only
     * those where isPayload() is true.
     */
    private List collectThreadNames(SnapshotLoader sl) {
        Collection allProbes = sl.getProbes();

        List filtered = new ArrayList();
        Iterator iterator = allProbes.iterator();
        while (iterator.hasNext()) {
            final Probe3 probe = (Probe3) iterator.next();
            ProbeType probeType = ProbeType.fromProbeClassName(probe.getProbeClassName());
            // ProbeType.fromProbeClassName returns null for a class name it does not know, which
            // is what marks a probe as custom.
            if (probeType == null && probe.isPayload()) {
                filtered.add(probe);
            }
        }

        return filtered;
    }
}
