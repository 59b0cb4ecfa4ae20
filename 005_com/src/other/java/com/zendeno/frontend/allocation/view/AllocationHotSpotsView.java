/*
 * Shows allocation hot spots: the root's children are the hot spots, and the nodes below them are
 * backtraces fetched from the server when a hot spot is expanded. selectHotSpot stores the chosen
 * id and then loads a tree. configureModel marks every top-level node as a hot spot, passes the id
 * on and sets the largest value for scaling. createStep and createQuery both start from the
 * controller's selected nodes and keep only the topmost ones. reload asks the session for hot
 * spots again, keyed by the current top-level nodes, once the query generation has moved on.
 */
package com.zendeno.frontend.allocation.view;

import com.welneria.framework.gui.renderer.CellRendererHolder;
import com.welneria.framework.gui.renderer.StringInterner;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.LongPayload;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.request.params.HotSpotsQuery;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.allocation3.HotspotBacktraceView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeRowBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.description.AllocationHotSpotsSection;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heapwalker.views.AllocationController;
import com.zendeno.frontend.sections.HeapWalkerSection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationHotSpotsView extends AllocationView {

    private static final String VIEW_ID = "allocationHotSpots";

    /**
     * Written by selectHotSpot and read by configureModel, so it holds the id of the most recently
     * selected hot spot.
     */
    private long selectedId;

    public AllocationHotSpotsView(AllocationController walker, HeapWalkerSection hwSection) {
        super(walker, hwSection, HeapWalkerMessages.getString("heap.walker.allocation.hot.spots.view.title"));
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new HotspotBacktraceView(this);
    }

    @Override
    protected void expandNode(CallTreeNode node, int first, int tailSize, Consumer<NodeTreeResponse> callback) {
        // only the top-level hot spot nodes are expanded on the server
        if (node.getParent().getParent() == null) {
            // The tree key identifies the hot spot on the server; first and tailSize are not used
            // here, so the request carries only that key.
            LongPayload pl = new LongPayload(node.getTree().getKey());
            ((FrontendContext) getOwner()).getConnection().execute(CommandType.HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT, pl, NodeTreeResponse.class, callback);
        }
    }

    @Override
    public boolean isAutoExpandEnabled() {
        return false;
    }

    @Override
    public boolean isHotSpotView() {
        return true;
    }

    public void selectHotSpot(CallTreeNode2 tree, long id) {
        // The id is stored before loadTree because configureModel reads it when the model is set
        // up.
        this.selectedId = id;
        loadTree(tree);

    }

    @Override
    public CellRendererHolder createRendererHolder(StringInterner stringInterner, TreeCellRenderer dftRenderer) {
        return new CallTreeRowBuilder(this, stringInterner, dftRenderer);
    }

    @Override
    public String getMenuLabel() {
        return FrontendMessages.getMessage("allocation.hot.spots.menu");
    }

    @Override
    protected CallTreeContext.Builder createContextBuilder() {
        return new CallTreeContext.Builder();
    }

    @Override
    protected void configureModel(ThreadTreeModel treeModel, ThreadTreeBuilder builder) {
        treeModel.setSelectedId(selectedId);

        // The maximum starts at 0, so an empty root yields 0; for top-level values 40, 120 and 75
        // the loop ends with 120.
        long max = 0;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Every child of the root must be an AllocationTreeNode, or this cast throws
            // ClassCastException.
            AllocationTreeNode node = (AllocationTreeNode) root.getChildAt(i);
            node.setHotSpot(true);
            max = Math.max(max, node.getTree().getValue());
        }
        treeModel.setMaxValue(max);
    }

    @Override
    public SelectionStep createStep() {
        AllocationController walker = getWalker();
        return new AllocationHotSpotsSection(walker.getAggregationLevel(), collectTopNodes(), getWalker().getOptions(), getSettings());
    }

    @Override
    public Query createQuery() {
        AllocationController walker = getWalker();
        // The query uses a fixed generation of 0 and one location path per topmost selected node.
        return new HotSpotsQuery(0, collectNodeTraces(), walker.getAggregationLevel().getValue(),
                getQueryOptions().getScope(), walker.getOptions());
    }

    /**
     * Keeps only selected nodes that have no other selected node above them; selecting A and its
     * child B returns just A.
     */
    private AllocationTreeNode[] collectTopNodes() {
        List<AllocationTreeNode> list = new ArrayList<>();
        AllocationController controller = getWalker();
        AllocationTreeNode[] allocationTreeNodes = controller.getNodes();
        for (AllocationTreeNode selected : allocationTreeNodes) {
            // Each node is checked against the whole array, so this costs quadratic time in the
            // number of selected nodes.
            if (!hasSelectedDescendant(selected, allocationTreeNodes)) {
                list.add(selected);
            }
        }
        return list.toArray(new AllocationTreeNode[0]);
    }

    /**
     * Yields one path per node, in the same order as collectTopNodes.
     */
    private List<List<ObjectLocation>> collectNodeTraces() {
        List<List<ObjectLocation>> list = new ArrayList<>();
        for (AllocationTreeNode allocationTreeNode : collectTopNodes()) {
            list.add(getPath(allocationTreeNode));
        }
        return list;
    }

    /**
     * DefaultMutableTreeNode.isNodeAncestor(x) is true when x is above this node or is the node
     * itself. The identity check rules out the node matching itself, so this returns true only if
     * another selected node is an ancestor of parent.
     */
    private boolean hasSelectedDescendant(AllocationTreeNode parent, AllocationTreeNode[] allocationTreeNodes) {
        for (AllocationTreeNode selected : allocationTreeNodes) {
            if (selected != parent && parent.isNodeAncestor(selected)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reload(boolean forced) {
        // The forced flag is not consulted; a request goes out only when the stored generation
        // differs from the session's.
        if (generation != currentGeneration()) {
            AllocationController controller = getWalker();
            // Marks the controller as not loaded until showTree receives the new result.
            controller.setLoaded(false);
            DescriptionContext session = controller.getSession().getState();
            List<Long> ids = new ArrayList<>();
            // Collects the keys of the current top-level hot spots. Children that are not
            // AllocationTreeNode are skipped, and an empty tree gives an empty list.
            for (Enumeration<?> iter = ((DefaultMutableTreeNode) getViewPanel().getPanel().getTree().getModel().getRoot()).children(); iter.hasMoreElements(); ) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) iter.nextElement();
                if (node instanceof AllocationTreeNode) {
                    ids.add(((AllocationTreeNode) node).getTree().getKey());
                }
            }
            session.requestHotSpots(session.getQueryState(), controller.getAggregationLevel().getValue(), controller.getOptions(), getQueryOptions().getScope(), ids);
        }
    }

    @Override
    public String getViewId() {
        return VIEW_ID;
    }

}
