/*
 * Holds one thread's call tree: its model, root node, Swing tree and wrapping panel, plus a filter
 * history for each history key. Children are fetched through the model's owner and applied on the
 * event queue: the fetched root's children replace those of the requested node's data, the owner
 * updates the node data, and a builder walks the fetched root to build the visible nodes.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.expansion.ExpansionTree;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;
import com.zendeno.frontend.views.cpu.calltree2.hiddennodes.HistoryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ThreadTreeView {
    private ThreadTreeModel model;
    private CallTreeNode2 rootNode;
    private ExpansionTree tree;
    private JPanel panel;

    /**
     * Each history key read from the owner has its own list; getHistory creates an empty list the
     * first time a key is asked for.
     */
    private Map<HistoryKey, List<HiddenNodeFilter>> historyByType = new HashMap<>();

    public ThreadTreeView(ThreadTreeModel model) {
        this.model = model;
    }

    public ThreadTreeModel getModel() {
        return model;
    }

    public void setModel(ThreadTreeModel model) {
        this.model = model;

        // Once a tree exists it is switched to the new model as well.
        if (tree != null) {
            tree.setModel(model);
        }
    }

    public List<HiddenNodeFilter> getHistory() {
        HistoryKey key = model.getOwner().getHistoryKey();
        return historyByType.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public CallTreeNode2 getRootNode() {
        return rootNode;
    }

    public void setRootNode(CallTreeNode2 rootNode) {
        this.rootNode = rootNode;
    }

    public ExpansionTree getTree() {
        return tree;
    }

    public void setTree(ExpansionTree tree) {
        this.tree = tree;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setPanel(JPanel panel) {
        this.panel = panel;
    }

    public void expandRoot() {
        TreeNode root = (TreeNode) model.getRoot();
        // Expands the path from the hidden root to its only child, so the first real node opens;
        // with no tree yet, several children or the owner refusing, nothing happens.
        if (tree != null && 1 == root.getChildCount() && model.getOwner().canExpandRoot()) {
            tree.expandPath(new TreePath(new Object[]{root, root.getChildAt(0)}));
        }
    }

    /**
     * Needs the tree to be set; it invalidates the root node's data and repaints.
     */
    public void refreshTree() {
        ((CallTreeNode) model.getRoot()).invalidate();
        tree.repaint();
    }

    public synchronized void loadChildren(CallTreeNode node, int minDepth, int maxDepth, boolean selectionLoad) {
        loadChildrenAsync(node, minDepth, maxDepth, selectionLoad, (Consumer<NodeTreeResponse>)null);
    }

    public synchronized void loadChildrenAsync(CallTreeNode node, int minDepth, int maxDepth,
                                               boolean selectionLoad, Consumer<NodeTreeResponse> consumer) {
        // Nodes without data, or with a total of zero, are not fetched.
        if (node.getTree() == null || node.getTree().getTotal() == 0) {
            return;
        }
        model.getOwner().fetchChildren(node, minDepth, maxDepth, response -> {
            // The response is handled on the event queue; a response without a root node skips the
            // update but still reaches the consumer.
            SwingUtils.runLater(() -> {
                CallTreeNode2 newRootNode = response.getRootNode();
                if (newRootNode != null) {
                    applyLoadedChildren(node, minDepth, maxDepth, selectionLoad, newRootNode);
                }

                if (consumer != null) {
                    consumer.accept(response);
                }
            });
        });
    }

    private void applyLoadedChildren(CallTreeNode node, int minDepth, int maxDepth, boolean selectionLoad, CallTreeNode2 newRootNode) {
        CallTreeContext context = model.getOwner();

        // the node may belong to another model, look up the matching node in this one
        if (model != node.getTreeModel2()) {
            // The node's path is rebuilt against this model; when no matching path exists, the
            // response is dropped.
            TreePath startingPoint = context.getPathBuilder().buildPath(new TreePath(node.getPath()), model);
            if (startingPoint == null) {
                return;
            }
            node = (CallTreeNode) startingPoint.getLastPathComponent();
        }

        if (null == node) {
            return;
        }

        if (node.getTree() == null) {
            return;
        }

        CallTreeNode2 unattachedNode = node.getTree();
        // Clearing before appending makes a reload replace the node's children instead of adding
        // them a second time.
        unattachedNode.clearChildren();
        context.updateNodeData(node, newRootNode);

        Iterator it = newRootNode.childIterator();
        while (it.hasNext()) {
            CallTreeNode2 childNode = (CallTreeNode2) it.next();
            unattachedNode.appendChild(childNode);
        }

        // The builder uses the panel's current view's model and history, which need not be this
        // view.
        ThreadTreeView currentView = context.getThreadTreePanel().getCurrentView();
        newRootNode.accept(new ThreadTreeBuilder(context,
                currentView.getModel(),
                node, false, context.getMinPercent(),
                context.getMaxDepth(), currentView.getHistory()));

        // Window loading and node refresh run only for selection loads and only when the
        // application is not silent.
        if (!FrontendApplication.getInstance().isSilent() && selectionLoad) {
            context.loadWindow(node, minDepth, maxDepth);
            context.refreshNode(node);
        }
    }
}
