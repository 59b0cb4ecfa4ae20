/*
 * Shows the allocation call tree and expands each node on the server by its path, in pages. The
 * groupByStack flag reaches the renderer through isGroupByStack, and it also goes into the
 * description step and into every node trace of the query. reload requests a new allocation tree
 * when the shown generation is stale or a reload is forced. setGroupByStack invalidates the
 * generation and rebuilds the view.
 */
package com.zendeno.frontend.allocation.view;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.request.params.AllocationTreeQuery;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.allocation3.SizeAllocationTreeModel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.description.AllocationCallTreeSection;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heapwalker.views.AllocationController;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationTreeView extends AllocationView {

    private static final String VIEW_ID = "allocationTree";
    /**
     * Changed only through setGroupByStack, which also resets the generation so the tree gets
     * requested again.
     */
    private boolean groupByStack;

    public AllocationTreeView(AllocationController walker, HeapWalkerSection hwSection, boolean groupByStack) {
        super(walker, hwSection, HeapWalkerMessages.getString("heap.walker.allocations.view.title"));
        this.groupByStack = groupByStack;
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new AllocationTreeNodeFilter(this);
    }

    @Override
    public boolean isHotSpotView() {
        return false;
    }

    @Override
    protected void expandNode(CallTreeNode node, int first, int tailSize, Consumer<NodeTreeResponse> callback) {
        // The node's location path identifies it on the server; first and tailSize select which
        // slice of its children to return.
        PayloadList payloadList = new PayloadList(getPath(node), tailSize, first);
        ((FrontendContext) getOwner()).getConnection().execute(CommandType.HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE, payloadList, NodeTreeResponse.class, callback);
    }

    @Override
    public SelectionStep createStep() {
        AllocationController walker = getWalker();
        return new AllocationCallTreeSection(walker.getAggregationLevel(), walker.getNodes(), groupByStack, getSettings());
    }

    @Override
    public Query createQuery() {
        List<AllocationTreeQuery.NodeTrace> nodeTraces = new ArrayList<>();
        AllocationController controller = getWalker();
        // Adds one trace per selected node, all with the same grouping flag; the query is tagged
        // with the session's current generation.
        for (AllocationTreeNode node : controller.getNodes()) {
            nodeTraces.add(new AllocationTreeQuery.NodeTrace(getPath(node), groupByStack));
        }
        return new AllocationTreeQuery(queryGeneration(), nodeTraces, controller.getAggregationLevel().getValue(), getQueryOptions().getScope());
    }

    @Override
    protected void forceReload() {
        // Passes true, so the request is sent even if the generation still matches.
        reload(true);
    }

    @Override
    public void reload(boolean forced) {
        // After setGroupByStack the stored generation is -1, so this condition holds unless the
        // session's generation is also -1.
        if (generation != currentGeneration() || forced) {
            AllocationController controller = getWalker();
            controller.setLoaded(false);
            DescriptionContext session = controller.getSession().getState();
            session.requestAllocationTree(session.getQueryState(), controller.getAggregationLevel().getValue(), getPayloadFilters(forced),
                    getClassFilters(), getThreadFilters(), getQueryOptions().getScope());
        }
    }

    @Override
    public String getViewId() {
        return VIEW_ID;
    }

    @Override
    public boolean isGroupByStack() {
        return groupByStack;
    }

    public void setGroupByStack(boolean groupByStack) {
        this.groupByStack = groupByStack;
        // Invalidating the generation makes the next non-forced reload issue a new request.
        this.generation = -1;
        rebuildView();
    }

    @Override
    public DetailProvider getDetailProvider(DefaultMutableTreeNode node) {
        return getDetail(node);
    }

    @Override
    protected AbstractStatsNode createStatsNode(CallTreeNode root) {
        // Scaling for the statistics model comes from the view's cumulate settings.
        return new SizeAllocationTreeModel(root, this, getDataSet().getScale2());
    }

    @Override
    public CommandType getQuickInfoCommand() {
        return CommandType.HEAP_DUMP_DATA_QUICK_INFO_ALLOCATION_NODE;
    }

}
