/*
 * A call tree panel owned by a CallTreeController, which computes its tree in the background and
 * lets the user mark one node as the source of a call stack filter. reload asks the EventsView for
 * the call tree and passes the result to displayResult, which afterwards refreshes the marked
 * node. The mark lives in selectedNode, separate from the JTree selection: createResult sets it,
 * clearSelection drops it, and both repaint the affected node.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.jfr.BackgroundDataTask;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.calltree.view.filter.AbstractStackFilter;
import com.zendeno.frontend.calltree.view.filter.CallStackFilter;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class CallTreePanel extends AbstractHotspotTreePanel implements SelectionHost {
    private CallTreeController owner;
    private BackgroundDataTask treeHelper;
    private CallTreeNode selectedNode;

    public CallTreePanel(CallTreeController owner, HistogramMetric metric) {
        super(owner.getHostView(), metric);
        this.owner = owner;
        initView();
    }

    public CallTreeController getController() {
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
        // Created after the base model; reload uses it, so reload must not run before initModel.
        treeHelper = BackgroundDataTask.create(this);
    }

    @Override
    public void reload(boolean isSelected) {
        // The last predicate flags results whose total time exceeds LARGE_SIZE_LIMIT (500,000);
        // what whenComplete does with flagged results is up to BackgroundDataTask.
        treeHelper.whenComplete(getFrontend().computeCallTree(treeHelper), holder -> displayResult(isSelected, holder), null, holder -> holder.computeTotalTime() > LARGE_SIZE_LIMIT);
    }

    @Override
    public void selectionChanged(boolean preserveExpansionState, JTree tree) {
        super.selectionChanged(preserveExpansionState, tree);
        // The select-filter action is enabled only while the tree has a selection;
        // getSelectionPaths returns null when nothing is selected.
        owner.getLeftPanel().setEnabled(tree.getSelectionPaths() != null);
    }

    public AbstractStackFilter createResult() {
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath != null) {
            // Marks the last node of the selection as the filter source and repaints it; the
            // filter gets owner::clearSelection as its callback. Returns null when nothing is
            // selected.
            selectedNode = (CallTreeNode) selectionPath.getLastPathComponent();
            getTreeModel().nodeChanged(selectedNode);
            return new CallStackFilter(selectionPath, owner.getHostView().getHost().getFilterManager(), owner::clearSelection);
        }
        return null;
    }

    @Override
    protected void displayResult(boolean isSelected, EventCountHolder holder) {
        super.displayResult(isSelected, holder);
        // Queued after the base update, so the selection refresh runs on the event thread once the
        // new root is in place.
        SwingUtils.runLater(() -> TreeSelectionUpdater.refreshNodeSelection(this, holder));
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
    public void clearSelection() {
        CallTreeNode old = selectedNode;
        selectedNode = null;
        getTreeModel().nodeChanged(old);
    }

    @Override
    protected String getTitle() {
        return JfrMessages.getString("jfr.call.tree.events.title");
    }

    @Override
    public HotspotBasePanel getPanel() {
        return getController();
    }
}
