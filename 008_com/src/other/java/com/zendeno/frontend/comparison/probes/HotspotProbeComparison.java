/*
 * Compares one probe's hotspots across several snapshots, one row per snapshot session.
 * restoreState must run first, because it reads the probe key that fillRow needs. For each
 * session, fillRow sends a payload hotspot request with that row's settings and filter and turns
 * the response into a flat call tree plus a raw-value total. It then adds the tree as that row's
 * node. The first row also records the probe's display name in the shared comparison entries, and
 * the rows are shown through a ProbeComparisonTree.
 */
package com.zendeno.frontend.comparison.probes;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.model.FilterSettings;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.request.PayloadHotspotRequest;
import com.zendeno.core.comm.response.PayloadHotspotResponse;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.Hotspot;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.session.SnapshotException;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.frontend.components.view.SelectionView;
import com.zendeno.frontend.E.A.treeview.HiddenNode;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.calltree.CallTreeOptions;
import com.zendeno.frontend.hotspot.HotSpotAverageModel;
import com.zendeno.frontend.comparison.ui.calltree.nodes.ComparisonTreeNode;

public class HotspotProbeComparison extends HotSpotAverageModel
{
    private static final String HOTSPOTS_ID = "zendeno.comparisons.probes.hotspots";

    /**
     * Probe key read from the comparison entries under "probeMetaData". fillRow uses it to find
     * the probe name and sends it in every hotspot request, so it is null until restoreState has
     * run.
     */
    private String              probeMetaDataKey;

    public HotspotProbeComparison(ComparisonInfo info, SnapshotComparisonFrame window)
    {
        super(info, window);
    }

    @Override
    public String getTypeId()
    {
        return HOTSPOTS_ID;
    }

    @Override
    protected SelectionView<SnapshotComparisonFrame> createContentPanel()
    {
        return new ProbeComparisonTree(this, getRows());
    }

    @Override
    public void restoreState()
    {
        super.restoreState();

        probeMetaDataKey = (String) lookup("probeMetaData", getInfo().getEntries());
    }

    @Override
    public void fillRow(int index, SnapshotSession s) throws SnapshotException
    {
        super.fillRow(index, s);

        // Only row 0 names the probe, and only while no "probe" entry exists, so later rows and
        // repeated fills never overwrite it. If this snapshot does not know the key, findProbe
        // returns null and the entry stays unset.
        if (index == 0 && !getInfo().getEntries().containsKey("probe"))
        {
            PayloadEntry e = s.findProbe(probeMetaDataKey);
            if (e != null)
                getInfo().getEntries().put("probe", new ComparisonEntry("Probe", e.getName()));
        }

        FilterSettings f = createTooltip(s);
        CallTreeOptions options = getOptions();
        // Settings depend on both the row index and the session, so each snapshot is queried with
        // its own options, while the filter is shared by all rows.
        PayloadHotspotRequest request = new PayloadHotspotRequest(getRequestId(), options.getSettings(index, s),
                options.getFilter(), probeMetaDataKey, null);
        UpdateResult result = buildUpdateResult((PayloadHotspotResponse) s.request(
                CommandType.PAYLOAD_HOTSPOT_UPDATE, request), s);
        addNode(index, new ComparisonTreeNode(result.getTree(), result.getTotal(), s.getTypeDescriptions(), s
                .getTelemetryInfo(), f));
    }

    /**
     * Builds a flat tree where each hotspot becomes one child whose root node wraps it. For
     * example, raw values 100, 40 and 60, where the 40 has no known descriptor, give two children
     * and a total of 160.
     */
    private UpdateResult buildUpdateResult(PayloadHotspotResponse response, SnapshotSession s)
    {
        long total = 0;
        CallTreeData tree = new CallTreeData();
        for (Hotspot hotspot : response.getHotspots())
        {
            Descriptor descriptor = s.getDescriptor(hotspot.getDescriptorId());
            // A hotspot whose descriptor this session cannot resolve is skipped and adds nothing
            // to the total.
            if (descriptor == null)
                continue;
            total += hotspot.getRawValue();
            CallTreeData node = new CallTreeData();
            node.setRoot(new HiddenNode(node, hotspot, descriptor, s, getOptions().getFilter().getDetails()));
            tree.addChild(node);
        }
        return new UpdateResult(tree, total);
    }

    /**
     * Holds the tree and the summed raw value so that fillRow gets both from one pass over the
     * response.
     */
    private static class UpdateResult
    {
        private CallTreeData tree;
        private long         total;

        public UpdateResult(CallTreeData tree, long total)
        {
            this.tree = tree;
            this.total = total;
        }

        public CallTreeData getTree()
        {
            return tree;
        }

        public long getTotal()
        {
            return total;
        }
    }
}
