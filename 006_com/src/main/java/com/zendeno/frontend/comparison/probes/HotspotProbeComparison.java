/*
 * Compares a probe's hot spots between two snapshots as trees. refresh reads the probe metadata
 * key. For each snapshot index, update records the probe name once, then requests hot spot data
 * filtered by the selected threads and thread status. Each hot spot is wrapped under a synthetic
 * root, and that tree and its summed total become that side's selection. createView shows the base
 * class's rows in a ProbeComparisonView.
 */
package com.zendeno.frontend.comparison.probes;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.command.FilteredRequest;
import com.zendeno.core.comm.response.ContextDataResponse;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.Hotspot;
import com.zendeno.frontend.calltree.SizedNode;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.f.b.b.treecolumns.ComparisonTreeBase;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.view.diff.ThreadSelector;
import com.zendeno.frontend.tree.ProbeCallNode;
import com.zendeno.session.Session;

import java.util.Iterator;

public class HotspotProbeComparison extends ComparisonTreeBase
{
    private static final String COMPARISON_KEY = "zendeno.comparisons.probes.hotspots";
    private String metaData;

    public HotspotProbeComparison(
            ComparisonData data,
            SnapshotComparisonFrame snapshotComparisonFrame)
    {
        super(data, snapshotComparisonFrame);
    }

    @Override
    public String getPanelTitle()
    {
        return COMPARISON_KEY;
    }

    @Override
    protected ExportView createView()
    {
        return new ProbeComparisonView(this, getRows());
    }

    @Override
    public void refresh()
    {
        super.refresh();
        metaData = (String) lookupValue("probeMetaData", getData().getEntries());
    }

    @Override
    public void update(int index, SnapshotLoader context) throws SnapshotException
    {
        super.update(index, context);

        // The probe name entry is written only while loading the first snapshot, only if it is not
        // already present, and only when the probe is found.
        if (index == 0 && !getData().getEntries().containsKey("probe")) {
            Probe3 probe = context.getProbe(metaData);
            if (probe != null) {
                getData().getEntries().put("probe", new ComparisonEntry("Probe", probe.getName()));
            }
        }

        Session config = createViewFor(context);

        ThreadSelector selector = getCache();
        // The thread selection is looked up per snapshot index, so each side can be filtered by
        // its own threads.
        FilteredRequest request = new FilteredRequest(repaintOwner(),
                selector.findSelectedThreads(index, context), selector.getThreadStatus(), metaData, null);

        ContextDataResponse cdr = (ContextDataResponse) context.request(EvalRequestType.PAYLOAD_HOTSPOT_UPDATE, request);
        HotspotSummary summary = buildHotspots(cdr, context);

        setSelection(index, new SizedNode(summary.getEntries(), summary.getTotal(),
                context.getHeapData(), context.getAllocations(), config));
    }

    /**
     * Hot spots whose probe id has no descriptor are skipped and add nothing to the total. For
     * example, values 10, 20 and 5, where the third has an unknown probe, give two children and a
     * total of 30.
     */
    private HotspotSummary buildHotspots(ContextDataResponse response, SnapshotLoader context)
    {
        // The tree is flat: every kept hot spot becomes a direct child of this root.
        CallNode2 root = new CallNode2();
        long total = 0;
        for (Iterator iterator = response.getObjects().iterator(); iterator.hasNext();) {
            Hotspot hotspot = (Hotspot) iterator.next();
            ProbeDescriptor descriptor = context.getProbeById(hotspot.getProbeId().intValue());
            if (descriptor == null) {
                continue;
            }
            total += hotspot.getTotalValue();
            CallNode2 node = new CallNode2();
            node.setData(new ProbeCallNode(node, hotspot, descriptor, context, getCache().getThreadStatus().getId()));
            root.addChild(node);
        }
        return new HotspotSummary(root, total);
    }
}
