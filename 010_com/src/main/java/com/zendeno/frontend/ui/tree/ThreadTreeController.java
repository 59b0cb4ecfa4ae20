/*
 * Holds the state behind one call tree view: its view model, root profile node, Swing tree, panel
 * and a per-filter-category list of node filters. loadNodes asks the view for a node's children
 * asynchronously. The answer is applied on the event dispatch thread, where the loaded children
 * replace the node's old ones. A load callback is then attached for later requests, and the view
 * may optionally narrow and refresh its range. setModel keeps the tree's model in step once a tree
 * has been set.
 */
package com.zendeno.frontend.ui.tree;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.rollover.RolloverTree;
import com.zendeno.core.data.transfer.NodeRequestResult;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.common.tree.filters.FilterCategory;
import com.zendeno.frontend.calltree.filters.NodeFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ThreadTreeController {

    private ViewModel model;
    private ProfileNode rootNode;

    private RolloverTree tree;
    private JPanel panel;

    /**
     * One filter list per category, created empty the first time that category is asked for.
     */
    private Map<FilterCategory, List<NodeFilter>> cachedItems = new HashMap<FilterCategory, List<NodeFilter>>();

    public ThreadTreeController(ViewModel model) {
        this.model = model;
    }

    public ViewModel getModel() {
        return model;
    }

    public void setModel(ViewModel model) {
        this.model = model;
        if (tree != null) {
            tree.setModel(model);
        }
    }

    public List<NodeFilter> getCachedItems() {
        FilterCategory category = model.getView().getFilterCategory();
        // The key is the view's current filter category, so changing the category switches which
        // list is returned.
        return cachedItems.computeIfAbsent(category, ignored -> new ArrayList<>());
    }

    public ProfileNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(ProfileNode rootNode) {
        this.rootNode = rootNode;
    }

    public RolloverTree getTree() {
        return tree;
    }

    public void setTree(RolloverTree tree) {
        this.tree = tree;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setPanel(JPanel panel) {
        this.panel = panel;
    }

    public void expandRoot() {
        TreeNode root = (TreeNode)model.getRoot();
        // Auto-expansion happens only when the root has exactly one child and the view allows it;
        // the path built is root followed by that child.
        if (tree != null && root.getChildCount() == 1 && model.getView().shouldExpandRoot()) {
            tree.expandPath(new TreePath(new Object[] { root, root.getChildAt(0) }));
        }
    }

    /**
     * Requires setTree to have been called; tree is dereferenced without a null check.
     */
    public void refreshTree() {
        ((CallTreeNode)model.getRoot()).refresh();
        tree.repaint();
    }

    public synchronized void loadNodes(CallTreeNode node, int start, int end, boolean autozoom) {
        loadNodes(node, start, end, autozoom, null);
    }

    public synchronized void loadNodes(CallTreeNode node, int start, int end, boolean autozoom, Consumer<NodeRequestResult> callback) {
        // Nodes with no profile data or with a zero total issue no request, and the callback is
        // not invoked.
        if (node.getProfileNode() == null || node.getProfileNode().getTotal() == 0) {
            return; // nothing to load
        }
        // The lock covers only sending the request; the result handler later runs on the event
        // dispatch thread outside it.
        model.getView().requestChildren(node, start, end, result -> GuiUtils.runOnEdt(() -> {
            ProfileNode resultNode = result.getNode();
            if (resultNode != null) {
                applyLoadedNodes(node, start, end, autozoom, resultNode);
            }
            // The callback runs even when the result carries no node.
            if (callback != null) {
                callback.accept(result);
            }
        }));
    }

    private void applyLoadedNodes(CallTreeNode node, int start, int end, boolean autozoom, ProfileNode resultNode) {
        CallTreeView view = model.getView();
        // The model may have been replaced while the request was pending; the node's path is then
        // rebuilt against the current model.
        if (model != node.getViewModel()) {
            // the node belongs to another model, look up the matching node in the current one
            TreePath path = view.getPathBuilder().buildPath(new TreePath(node.getPath()), model);
            if (path == null) {
                // the node does not exist in the current model
                return;
            }
            node = (CallTreeNode) path.getLastPathComponent();
        }
        if (node == null || node.getProfileNode() == null) {
            return;
        }
        ProfileNode target = node.getProfileNode();
        // Old children are cleared before the loaded children are copied over, so the node ends up
        // with exactly the result's children.
        target.clearChildren();
        view.attachData(node, resultNode);
        for (Iterator<ProfileNode> itr = resultNode.childIterator(); itr.hasNext(); ) {
            ProfileNode child = itr.next();
            target.addChild(child);
        }
        // The callback takes its model and filters from the view's current controller, which need
        // not be this one.
        ThreadTreeController controller = view.getControllers().getController();
        resultNode.setLoadCallback(new NodeLoadCallback(view, controller.getModel(), node, false, view.getStartTime(), view.getEndTime(), controller.getCachedItems()));
        // Zooming is skipped while the application is busy or when autozoom is false.
        if (!FrontendApplication.getInstance().isBusy() && autozoom) {
            view.restrictRange(node, start, end);
            view.refreshNode(node);
        }
    }


}
