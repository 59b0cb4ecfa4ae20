/*
 * Comparison view for the hot spots of one probe across two snapshots. readParameters takes the
 * probe key and payload id from the comparison entries. For each snapshot index, loadSnapshot asks
 * the snapshot for the probe's payload hot spots under the current thread selection. It flattens
 * them into a one-level tree under a synthetic root with their summed total and stores that as the
 * result for the index. The probe found in the first snapshot drives label decoration for the
 * table built by createTableView.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeLocation;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.HotspotValue;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.protocol.request.PayloadHotSpotRequest;
import com.zendeno.core.protocol.response.PayloadHotSpotResponse;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.ThreadSelection;
import com.zendeno.frontend.results.table.CallTreeViewBase;
import com.zendeno.frontend.results.table.DifferenceResultsView;
import com.zendeno.frontend.comparison.views.cpu.tree.HotSpotNodeContext;
import com.zendeno.frontend.bookmarks.EventLabels;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.ui.display.DisplayLabels;
import com.zendeno.frontend.calltree.legend.ProbeNode;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.SessionConfig;

import java.util.EnumSet;
import java.util.Map;

public class HotSpotComparisonView extends DifferenceResultsView
{
    /**
     * Probe key from the comparison entries, used for the hot spot request, the probe lookup and
     * the probe type lookup.
     */
    private String probeMetaData;
    /**
     * Set only while loading snapshot 0 and null if that snapshot has no probe for the key, which
     * turns label decoration off.
     */
    private FrontendProbeMetaData probe;
    private int payloadId;

    public HotSpotComparisonView(ComparisonData model, ComparisonFrame frame)
    {
        super(model, frame);
    }

    @Override
    protected CallTreeViewBase createTableView()
    {
        return new ComparisonCallTreeView(this);
    }

    @Override
    public void readParameters()
    {
        super.readParameters();

        Map map = getData().getEntries();
        probeMetaData = (String) getParameter("probeMetaData", map);
        payloadId = (Integer) getParameter("payloadId", map);
    }

    @Override
    public boolean supportsAggregation()
    {
        return false;
    }

    @Override
    public void loadSnapshot(int n, Snapshot snapshot) throws SnapshotException
    {
        super.loadSnapshot(n, snapshot);

        // Probe metadata comes only from the first snapshot, and an existing probe label entry is
        // kept, not overwritten.
        if (n == 0)
        {
            probe = snapshot.findProbe(probeMetaData);
            if (!getData().getEntries().containsKey("probe") && probe != null)
            {
                getData().addEntry("probe", FrontendMessages.getString("probe.parameter.label"),
                        probe.getName());
            }
        }

        SessionConfig sessionConfig = getSessionConfig(snapshot);
        ThreadSelection selection = getThreadSelection();
        PayloadHotSpotRequest request =
                new PayloadHotSpotRequest(getRequestSettings(), selection.selectedThreads(n, snapshot),
                        selection.getThreadStatus(), probeMetaData, null, null);

        checkProbeData(probeMetaData, snapshot);

        HotSpotSummary summary =
                computeHotSpotSummary((PayloadHotSpotResponse) snapshot.executeCommand(
                        CommandType.PAYLOAD_HOTSPOT_UPDATE, request));

        setResult(n, new HotSpotNodeContext(summary.getRoot(), summary.getTotal(),
                snapshot.getStartTime(), snapshot.getEndTime(), snapshot.getThreadInfo(),
                sessionConfig, snapshot.getMethodInfo(), snapshot.getVmInfo()));
    }

    private HotSpotSummary computeHotSpotSummary(PayloadHotSpotResponse response)
    {
        // Synthetic root with zero value; each located hot spot becomes a direct child, so the
        // tree is one level deep.
        CallTreeNode tree = new CallTreeNode(0L, (short) 0);

        long total = 0L;

        for (HotspotValue hotspotValue : response.getHotspots())
        {
            ProbeLocation probeLocation = hotspotValue.getLocation();
            // Hot spots without a location are dropped and add nothing to the total.
            if (probeLocation == null)
                continue;

            // Example: located hot spots of 30 and 12 plus an unlocated one of 5 give a total of
            // 42.
            total += hotspotValue.getTotalValue();

            tree.appendChild(new ProbeNode(hotspotValue, probeLocation,
                    getThreadSelection().getThreadStatus().getId()));
        }

        return new HotSpotSummary(tree, total);
    }

    public String decorateName(String label)
    {
        // With no probe from the first snapshot, labels are returned as given.
        if (probe == null)
            return label;

        label = EventLabels.formatLabel(label, probe);

        // An unknown key gives no probe type, which leaves the label as EventLabels formatted it.
        ProbeType probeType = ProbeType.findByKey(probeMetaData);
        if (probeType != null)
        {
            // The probe type's isHttpServer flag tells DisplayLabels how to decorate the label.
            label = DisplayLabels.decorate(label, probeType.isHttpServer());
        }

        return label;
    }

    @Override
    public EnumSet<EventType> getSupportedEvents()
    {
        return EventType.probeEvents;
    }

    public int getPayloadId()
    {
        return payloadId;
    }

    @Override
    protected BasePanel createContentView()
    {
        // The content is the table view, so each content creation builds a new
        // ComparisonCallTreeView.
        return createTableView();
    }

    /**
     * Pairs the flat hot spot tree with the summed total of its children.
     */
    private static class HotSpotSummary
    {
        private CallTreeNode root;
        private long total;

        public HotSpotSummary(CallTreeNode root, long total)
        {
            this.root = root;
            this.total = total;
        }

        public CallTreeNode getRoot()
        {
            return root;
        }

        public long getTotal()
        {
            return total;
        }
    }
}
