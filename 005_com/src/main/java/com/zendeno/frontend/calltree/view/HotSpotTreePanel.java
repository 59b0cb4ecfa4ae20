/*
 * A hot spot tree panel that shows top-level nodes and expands each one lazily: when a top-level
 * node holds only a placeholder child, its real subtree is built on a single background thread
 * from the current sample. displayResult stores a new sample and rebuilds, keeping as visible
 * roots the top-level ancestor of the marked node and those of all expanded paths; refreshTree
 * rebuilds and then expands everything. As in the call tree panel, selectedNode is the node marked
 * as filter source, separate from the JTree selection, and it is drawn with the selected icon.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeUtils;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.snapshot.data.DataModel;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree.legend.NodeIconRenderer;
import com.zendeno.frontend.events.GraphBuilder;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.jfr.BackgroundDataTask;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.calltree.view.filter.AbstractStackFilter;
import com.zendeno.frontend.calltree.view.filter.HotSpotFilter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HotSpotTreePanel extends BaseProfileView implements SelectionHost {

    /**
     * A single thread, so background subtree builds run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final HotSpotsContainerView owner;
    private BackgroundDataTask treeHelper;
    private CallTreeNode selectedNode;
    /**
     * The last result given to displayResult; every rebuild and lazy subtree build reads it.
     */
    private EventCountHolder selectedSample;

    public HotSpotTreePanel(HotSpotsContainerView owner, HistogramMetric metric) {
        super(owner.getHostView(), metric);
        this.owner = owner;
        initView();
    }

    public HotSpotsContainerView getOwner() {
        return owner;
    }

    @Override
    public CallTreeContext getTreeContext() {
        return this;
    }

    @Override
    public CallTreeNode getSelectedNode() {
        return selectedNode;
    }

    @Override
    public void setSelectedNode(CallTreeNode node) {
        this.selectedNode = node;
    }

    @Override
    protected void initModel() {
        super.initModel();
        treeHelper = BackgroundDataTask.createEnabled(this);
    }

    @Override
    public void reload(boolean isSelected) {
        // Same flow as CallTreePanel, but the result comes from the data source's hot spot
        // computation, with the same LARGE_SIZE_LIMIT predicate.
        treeHelper.whenComplete(getDataSource().computeHotSpots(treeHelper), holder -> displayResult(isSelected, holder), null, holder -> holder.computeTotalTime() > LARGE_SIZE_LIMIT);
    }

    @Override
    public void selectionChanged(boolean preserveExpansionState, JTree tree) {
        super.selectionChanged(preserveExpansionState, tree);
        owner.getLeftPanel().setEnabled(tree.getSelectionPaths() != null);
    }

    public AbstractStackFilter createResult() {
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath != null) {
            selectedNode = (CallTreeNode) selectionPath.getLastPathComponent();
            getTreeModel().nodeChanged(selectedNode);
            return new HotSpotFilter(selectionPath, owner.getHostView().getHost().getFilterManager(), owner::clearSelection);
        }
        return null;
    }

    @Override
    protected void refreshTree() {
        // Reuses the stored sample, expands all nodes afterwards, and passes false as the selected
        // flag.
        rebuild(false, true);
    }

    // Resolves the single placeholder child of a top-level node in the background
    @Override
    protected synchronized void requestChildren(CallTreeNode parent, int i, int j, Consumer<NodeTreeResponse> consumer) {
        if (parent == null || parent.getMethodInfo() == null) {
            return;
        }

        // Only nodes directly under the root qualify: the parent must have a parent, and that one
        // must have none.
        if (parent.getParent() == null || parent.getParent().getParent() != null) {
            return;
        }

        // Nothing is resolved unless the only child is a placeholder; nodes with several or real
        // children are left alone.
        if (parent.getChildCount() != 1) {
            return;
        }

        TreeNode node = parent.getChildAt(0);
        if (!(node instanceof CallTreeNode)) {
            return;
        }

        if (!((CallTreeNode) node).isPlaceholder()) {
            return;
        }
        
        // The consumer is called from the executor thread, not from the Swing event thread.
        executor.execute(() -> {
            CallTreeNode2 call = GraphBuilder.buildSourceTree(parent, (FrontendContext) getContext(), selectedSample);
            // The built tree must wrap exactly one subtree; any other child count drops the
            // request without calling the consumer.
            if (call.getChildCount() != 1) {
                return;
            }

            consumer.accept(new NodeTreeResponse((DataModel) ((FrontendContext) getContext()).getDataModel(), call.getChild(0)));
        });
    }

    @Override
    protected void displayResult(boolean isSelected, EventCountHolder holder) {
        // Compared by identity, so passing the same holder again does not rebuild.
        if (selectedSample != holder) {
            selectedSample = holder;
            rebuild(isSelected, false);
        }
    }

    private void rebuild(boolean isSelected, boolean expandAllOnTop) {
        // Visible roots are collected before reloading, while the old tree and its expansion state
        // still exist.
        reloadData(isSelected, expandAllOnTop, collectVisibleRoots(), selectedSample);
        SwingUtils.runLater(() -> {
            TreeSelectionUpdater.refreshNodeSelection(this, selectedSample);
            // Expansion runs in the same queued task, after the selection refresh.
            if (expandAllOnTop) expandAll();
        });
    }

    private Set<CallTreeNode> collectVisibleRoots() {
        Set<CallTreeNode> result = new HashSet<>();
        // For a node below the top level, path element 1 is its top-level ancestor; a node at
        // level 3 has path [root, top, mid, node], so top is kept. A marked top-level node is kept
        // only through an expanded path.
        if (selectedNode != null && selectedNode.getLevel() > 1) {
            result.add((CallTreeNode) selectedNode.getPath()[1]);
        }
        // Component 0 is the root, so component 1 is the top-level node of each expanded path; a
        // path holding only the root is skipped.
        for (TreePath p : TreeUtils.getExpandedPaths(getTree())) {
            if (p.getPathCount() > 1) {
                Object obj = p.getPathComponent(1);
                if (obj instanceof CallTreeNode) {
                    result.add((CallTreeNode) obj);
                }
            }
        }
        return result;
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new ViewTreeModel(this);
    }

    @Override
    public boolean isSelected(CallTreeNode node) {
        return node == selectedNode;
    }

    @Override
    public Icon getNodeIcon(Object o) {
        // The marked node always gets the selected icon; other nodes use the base icon.
        if (o == selectedNode) return NodeIconRenderer.SELECTED_ICON;
        return super.getNodeIcon(o);
    }

    @Override
    public void clearSelection() {
        CallTreeNode old = selectedNode;
        selectedNode = null;
        getTreeModel().nodeChanged(old);
    }

    @Override
    protected String getTitle() {
        return JfrMessages.getString("jfr.hot.spots.events.title");
    }

    @Override
    public HotspotBasePanel getPanel() {
        return getOwner();
    }
}
