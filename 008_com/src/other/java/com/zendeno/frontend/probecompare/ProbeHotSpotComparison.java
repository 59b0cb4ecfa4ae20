/*
 * Hot-spot comparison for one probe across snapshots. It appends a ProbeSelectionOption page to
 * the pages of the generic hot-spot comparison. Every loaded snapshot refills the probe chooser
 * with its custom probes that carry a payload, and every removed snapshot passes the same kind of
 * list to removeProbes. Options, documentation and parsing are forwarded to that page next to the
 * superclass calls.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.probes.HotspotProbeComparison;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.wizard.hotspots.AbstractHotSpotComparison;
import com.zendeno.frontend.comparison.wizard.hotspots.AbstractHotSpotOptions;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.window.options.ExportContext;
import com.zendeno.model.ProbeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProbeHotSpotComparison extends AbstractHotSpotComparison {

	/**
	 * Created in addOptions. Every method below that uses it needs addOptions to have run first.
	 */
	private ProbeSelectionOption probeSelection;

	public ProbeHotSpotComparison(ProbeComparisonSet set) {
        super(set);
	}

	@Override
	public String getTitle() {
        return "Probe hot spot comparison";
	}

	@Override
	public String getId() {
        return "ProbeHotSpots";
	}

	@Override
	public String getDescription() {
        return "Calculates a comparison of the hot spots of a selected probe between two snapshots. " +
               "This works for all probes that show a hot spots view.";
	}

    @Override
    protected ComparisonPanel createComparison(ComparisonInfo info) {
        return new HotspotProbeComparison(info, getComparisonContext());
    }

    @Override
    public boolean allowsMultipleSnapshots() {
        return true;
    }

    @Override
    protected AbstractHotSpotOptions createViewFactory() {
        return new ProbeHotSpotOptions(this);
    }

    @Override
    protected void addOptions(List<ComparisonPage> list) {
        super.addOptions(list);
        // Appended after the superclass pages, so probe selection is the last page.
        probeSelection = new ProbeSelectionOption(this);
        list.add(probeSelection);
    }

    @Override
    protected void applyOptions(ComparisonInfo info) {
        // Probe entries go into info before the superclass applies its own options.
        probeSelection.putOptions(info);
        super.applyOptions(info);
    }

    @Override
    protected void addDocumentation(List<CliOption> options) {
        super.addDocumentation(options);
        probeSelection.addDocumentation(options);
    }

    @Override
    public boolean parseOptions(Properties properties, ExportContext.ExportSettings exportSettings) {
        // Short-circuits, so the probe id is parsed only after the superclass options parsed
        // successfully.
        return super.parseOptions(properties, exportSettings) && probeSelection.parseOptions(properties);
    }

    @Override
    protected void onSnapshotLoaded(SnapshotSession session) {
        super.onSnapshotLoaded(session);
        // Each load replaces the chooser contents with this session's probes rather than merging
        // them.
        probeSelection.setProbes(probesWithPayload(session));
    }

    @Override
    protected void onSnapshotRemoved(SnapshotSession session) {
        super.onSnapshotRemoved(session);
        // Passes the removed session's custom payload probes to removeProbes, which keeps only
        // chooser entries whose class names are in that list.
        probeSelection.removeProbes(probesWithPayload(session));
    }

    private List<PayloadEntry> probesWithPayload(SnapshotSession session) {
        List<PayloadEntry> probes = session.getProbes();
        List<PayloadEntry> payloadProbes = new ArrayList<PayloadEntry>();
        for (PayloadEntry probe : probes) {
            // A class name known to ProbeType marks a built-in probe, which is offered in the
            // built-in box instead. Only custom probes with a payload pass this filter.
            boolean isBuiltIn = ProbeType.findByAgentClassName(probe.getClassName()) != null;
            if(!isBuiltIn && probe.isPayload()) {
                payloadProbes.add(probe);
            }
        }
        return payloadProbes;
    }

}
