/*
 * Comparison view for the call tree of one probe's payloads across two snapshots. readParameters
 * takes the probe key and payload id. loadSnapshot checks the probe data, requests the payload
 * call tree for the current thread selection and stores it as the node context for that snapshot
 * index. createRenderContext captures the probe filter from the tree view's filter. filterTree
 * then keeps only the payloads that filter accepts, answering PayloadFilter through isUsedPayload.
 * Nodes are ComparisonTreeNode and ToggleableComparisonNode, shown in an EventsComparisonView.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.agent.probe.filter.ProbeFilter;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.protocol.request.PayloadCallTreeRequest;
import com.zendeno.core.protocol.response.PayloadCallTreeResponse;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.tree.PayloadFilter;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.view.model.NodeContext;
import com.zendeno.frontend.view.model.ThreadSelection;
import com.zendeno.frontend.comparison.views.cpu.tree.ComparisonRenderContext;
import com.zendeno.frontend.comparison.tree.ComparisonRowNode;
import com.zendeno.frontend.comparison.tree.ComparisonRowView;
import com.zendeno.frontend.comparison.tree.ComparisonTreeRowNode;
import com.zendeno.frontend.comparison.tree.ComparisonTreeView;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.calltree.legend.FilterConverter;

import java.util.EnumSet;
import java.util.Map;

public class CallTreeComparisonView extends ComparisonRowView implements
        PayloadFilter.UsedPayloadPredicate
{
    private String probeMetaData;
    private int payloadId;

    /**
     * Replaced each time createRenderContext runs; filterTree and isUsedPayload read whichever
     * filter was captured last.
     */
    private ProbeFilter probeFilter;

    public CallTreeComparisonView(ComparisonData model, ComparisonFrame frame)
    {
        super(model, frame);
    }

    @Override
    public ComparisonRenderContext createRenderContext(ComparisonTreeView treeView)
    {
        probeFilter = FilterConverter.convert(treeView.getTreeFilter()).getProbeFilter();
        return super.createRenderContext(treeView);
    }

    @Override
    protected CallTreeNode filterTree(CallTreeNode root)
    {
        // Payload filtering happens only for a filter that restricts something; a null or
        // accept-all filter leaves the tree to the base filterTree.
        if (probeFilter != null && !probeFilter.acceptsAll())
            return PayloadFilter.filterPayloadsForProbe(root, this,
                    getThreadSelection().getThreadStatus());
        else
            return super.filterTree(root);
    }

    @Override
    public boolean isUsedPayload(String payloadKey)
    {
        // When called through filterTree's payload branch, probeFilter has already been checked to
        // be non-null.
        return probeFilter.accepts(payloadKey);
    }

    @Override
    protected boolean supportsAggregationLevel()
    {
        // Aggregation levels and call tree filters are both turned off for this probe payload
        // view.
        return false;
    }

    @Override
    protected boolean supportsCallTreeFilters()
    {
        return false;
    }

    @Override
    protected BasePanel<ComparisonFrame> createContentView()
    {
        return new EventsComparisonView(getFilterSection(), this);
    }

    @Override
    public void readParameters()
    {
        super.readParameters();
        Map entries = getData().getEntries();
        probeMetaData = (String) getParameter("probeMetaData", entries);
        payloadId = (Integer) getParameter("payloadId", entries);
    }

    @Override
    public void loadSnapshot(int n, Snapshot snapshot) throws SnapshotException
    {
        checkProbeData(probeMetaData, snapshot);
        super.loadSnapshot(n, snapshot);

        ThreadSelection selection = getThreadSelection();
        // Threads are chosen per snapshot index from the shared thread selection, with the same
        // thread status for both sides.
        PayloadCallTreeRequest request =
                new PayloadCallTreeRequest(getRequestSettings(), selection.selectedThreads(n, snapshot),
                        selection.getThreadStatus(), probeMetaData, null, true);
        PayloadCallTreeResponse response =
                (PayloadCallTreeResponse) snapshot.executeCommand(
                        CommandType.PAYLOAD_CALLTREE_UPDATE, request);

        // The returned root is stored for index n together with the snapshot's time range, thread,
        // method and VM info.
        setNodeContext(n, new NodeContext(response.getRoot(), snapshot.getStartTime(),
                snapshot.getEndTime(), snapshot.getThreadInfo(), getSessionConfig(snapshot),
                snapshot.getMethodInfo(), snapshot.getVmInfo()));
    }

    @Override
    public EnumSet<EventType> getSupportedEvents()
    {
        return EventType.probeEvents;
    }

    @Override
    protected ComparisonTreeRowNode createTreeNode(Delta first, Delta second, String name,
            ComparisonTreeView treeView)
    {
        // Tree nodes are ComparisonTreeNode, the type that ComparisonNodeCellRenderer gives its
        // own icon.
        return new ComparisonTreeNode(treeView, first, second, name);
    }

    @Override
    protected ComparisonRowNode createRowNode(DiffNode node, ComparisonRenderContext context)
    {
        // Row nodes are toggleable, so each row can carry its own merge-siblings flag.
        return new ToggleableComparisonNode(node, context);
    }

    public int getPayloadId()
    {
        return payloadId;
    }
}
