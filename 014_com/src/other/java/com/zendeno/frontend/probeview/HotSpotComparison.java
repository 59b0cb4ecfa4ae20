/*
 * Builds a flat hot-spot tree of probe payloads for each snapshot and hands it to the tree
 * comparison base. readState takes the probe id and payload id from the comparison options. For
 * each snapshot, updateValues asks the snapshot to run a payload hot-spot command limited to the
 * selected threads and thread status. It turns the result into a root node with one child per
 * payload entry plus a summed total, and registers that under the snapshot index. The probe
 * resolved from the first snapshot is kept for resolveName, which formats node labels.
 */
package com.zendeno.frontend.probeview;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.PayloadEntry;
import com.zendeno.core.command.AgentCommand;
import com.zendeno.core.recording.ClassListRequest;
import com.zendeno.core.command.result.PayloadResult;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.analysis.ComparisonInfo;
import com.zendeno.frontend.comparison.analysis.ParameterValue;
import com.zendeno.frontend.f.b.aggregation.ThreadSelection;
import com.zendeno.frontend.treeview.hotspot.HotSpotController;
import com.zendeno.frontend.comparison.analysis.treeview.hotspot.TreeViewBase;
import com.zendeno.frontend.treeview.payload.ValueDiffNode;
import com.zendeno.frontend.stacktrace.TraceLabels;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.FlowArrowFormatter;
import com.zendeno.frontend.calltree.ProbeNode;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.SessionConfig;

import java.util.Map;

public class HotSpotComparison extends TreeViewBase {
    private String probeMetaData;
    private int payloadId;
    private Probe3 probe;

    public HotSpotComparison(ComparisonInfo info, AnalysisHost host) {
        super(info, host);
    }

    @Override
    protected HotSpotController createRowModel() {
        return new HotSpotRowModel(this);
    }

    @Override
    public void readState() {
        super.readState();
        Map map = this.getInfo().getOptions();
        this.probeMetaData = (String)this.readOption("probeMetaData", map);
        // Unboxing requires the payloadId option to be present as an Integer.
        this.payloadId = ((Integer)this.readOption("payloadId", map)).intValue();
    }

    @Override
    public void updateValues(int snapshotIndex, SnapshotData snapshotData) throws SnapshotException {
        super.updateValues(snapshotIndex, snapshotData);
        // Only the first snapshot resolves the probe, so later snapshots reuse its probe for
        // naming.
        if (snapshotIndex == 0) {
            this.probe = snapshotData.getProbe(this.probeMetaData);
            // The probe name is recorded as a displayed parameter only once, and only when no
            // earlier value exists.
            if (!this.getInfo().getOptions().containsKey("probe") && this.probe != null) {
                this.getInfo().getOptions().put("probe", new ParameterValue("Probe", this.probe.getName()));
            }
        }
        SessionConfig sessionConfig = this.resolveConfig(snapshotData);
        ThreadSelection threadSelection = this.getSelection();
        ClassListRequest classListRequest = new ClassListRequest(this.getRequestContext(), threadSelection.findSelectedThreads(snapshotIndex, snapshotData), threadSelection.getThreadStatus(), this.probeMetaData, null, null);
        // The probe is prepared on the snapshot before the command that reads its payloads is run.
        this.prepareProbe(this.probeMetaData, snapshotData);
        PayloadResult payloadResult = (PayloadResult)snapshotData.executeCommand(AgentCommand.PAYLOAD_HOTSPOT_UPDATE, classListRequest);
        PayloadTotals payloadTotals = this.buildPayloadTotals(payloadResult);
        // Combines the payload tree and its total with the snapshot's timing values and the
        // resolved session config into the node stored for this index.
        ValueDiffNode valueDiffNode = new ValueDiffNode(payloadTotals.getTree(), payloadTotals.getTotal(), snapshotData.getStartTime(), snapshotData.getDuration(), snapshotData.getEndTime(), sessionConfig, snapshotData.getInterval(), snapshotData.getTimestamp());
        this.addNode(snapshotIndex, valueDiffNode);
    }

    /**
     * Example: entries valued 5, 3 and 7, where the 3 has no profile node, give a root with two
     * children and a total of 12.
     */
    private PayloadTotals buildPayloadTotals(PayloadResult payloadResult) {
        // The root is a zero-valued node that holds every counted payload as a direct child.
        CallTreeNode callTreeNode = new CallTreeNode(0L, (short)0);
        long total = 0L;
        for (PayloadEntry payloadEntry : payloadResult.getEntries()) {
            ProfileNode profileNode = payloadEntry.getProfileNode();
            // entries without a profile node are neither added nor counted
            if (profileNode == null) continue;
            total += payloadEntry.getValue();
            callTreeNode.addChild(new ProbeNode(payloadEntry, profileNode, this.getSelection().getThreadStatus().getState()));
        }
        return new PayloadTotals(callTreeNode, total);
    }

    public String resolveName(String name) {
        // Before the first snapshot is processed, or when it has no such probe, names pass through
        // unchanged.
        if (this.probe == null) {
            return name;
        }
        String label = TraceLabels.formatLabel(name, this.probe);
        // Only probe ids that match a known ProbeType get their tabs replaced with arrows, and the
        // servlet flag shapes that replacement.
        ProbeType probeType = ProbeType.findByName(this.probeMetaData);
        if (probeType != null) {
            return FlowArrowFormatter.replaceTabsWithArrows(label, probeType.isServlet());
        }
        return label;
    }

    public int getPayloadId() {
        return this.payloadId;
    }

    @Override
    protected ExportableView createDataSource() {
        // Each call builds a new row model instead of reusing one.
        return this.createRowModel();
    }

    /**
     * Pairs the payload tree with the summed payload value so that buildPayloadTotals can return
     * both.
     */
    private static class PayloadTotals {
        private CallTreeNode tree;
        private long total;

        public PayloadTotals(CallTreeNode tree, long total) {
            this.tree = tree;
            this.total = total;
        }

        public CallTreeNode getTree() {
            return this.tree;
        }

        public long getTotal() {
            return this.total;
        }
    }
}
