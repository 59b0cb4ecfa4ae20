/*
 * Holds the state of one call tree view: its model, tree component, panel, loaded data and the
 * hidden-node lists per node filter. addPendingRequest records each backtrace request it sends,
 * keyed by id. handleResponse matches a response to its request, and applyCallStack grafts the
 * returned children under the requested node and rebuilds the view with CallTreeBuilder.
 * loadCallStack takes the same build path with no target node.
 */
package com.zendeno.frontend.calltree;

import com.gui.common.swing.tree.TreeComponent;
import com.zendeno.core.comm.response.CallTreeResponse;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.callstack.hidden.HiddenNodeKey;
import com.zendeno.frontend.callstack.hidden.NodeFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeHolder {

    private CallTreeModel model;
    private CallTreeData callStack;
    private TreeComponent tree;
    private CallTreePanel settings;
    private JPanel panel;
    private boolean expanded = false;
    private Map<NodeFilter, List<HiddenNodeKey>> entriesByKey = new HashMap<NodeFilter, List<HiddenNodeKey>>();

    // pending requests keyed by their request id
    private Map<Integer, PendingRequest> pendingRequests = new HashMap<Integer, PendingRequest>();

    public TreeHolder(CallTreeModel model) {
        this.model = model;
    }

    public CallTreeModel getModel() {
        return model;
    }

    public void setModel(CallTreeModel model) {
        this.model = model;
        if (tree != null) {
            tree.setModel(model);
        }
    }

    public List<HiddenNodeKey> getEntries() {
        // A fresh filter is asked from the controller on every call. A key without a list gets an
        // empty one stored, so later calls with an equal key share that list.
        NodeFilter key = model.getCallStackController().createNodeFilter();
        List<HiddenNodeKey> list = entriesByKey.get(key);
        if (list == null) {
            list = new ArrayList<HiddenNodeKey>();
            entriesByKey.put(key, list);
        }
        return list;
    }

    public CallTreeData getCallStack() {
        return callStack;
    }

    public void setCallStack(CallTreeData callStack) {
        this.callStack = callStack;
    }

    public TreeComponent getTree() {
        return tree;
    }

    public void setTree(TreeComponent tree) {
        this.tree = tree;
    }

    public CallTreePanel getSettings() {
        return settings;
    }

    public void setSettings(CallTreePanel settings) {
        this.settings = settings;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setPanel(JPanel panel) {
        this.panel = panel;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void expandRootIfSingle() {
        TreeNode root = (TreeNode) model.getRoot();
        // Expands the single top-level child only when a tree exists and the controller allows
        // multiple selection; with two or more children, nothing is expanded.
        if (tree != null && root.getChildCount() == 1 && model.getCallStackController().isMultiSelectAllowed()) {
            tree.expandPath(new TreePath(new Object[] { root, root.getChildAt(0) }));
        }
    }

    public void refreshTree() {
        ProfileTreeNode root = (ProfileTreeNode) model.getRoot();
        // setTree must have run first; the root is invalidated before the tree is repainted.
        root.invalidate();
        tree.repaint();
    }

    public synchronized int addPendingRequest(ProfileTreeNode node, int timeRangeStartIndex, int timeRangeEndIndex, boolean expandOnLoad) {
        CallTreeData.CallTreeEntry methodDescriptor = node.getData();
        // Entries with no data or with id 0 are not requested, and 0 is returned.
        if (methodDescriptor == null || methodDescriptor.getId().longValue() == 0) {
            return 0;
        }
        int requestId = model.getCallStackController().sendBacktraceRequest(node, timeRangeStartIndex, timeRangeEndIndex);

        // Example: if sendBacktraceRequest returns 7, the map gets 7 mapped to this request; a
        // result of 0 or less records nothing but is still returned.
        if (requestId > 0) {
            PendingRequest pendingRequest = new PendingRequest(node, timeRangeStartIndex, timeRangeEndIndex, expandOnLoad);

            pendingRequests.put(requestId, pendingRequest);
        }

        return requestId;
    }

    public synchronized void handleResponse(CallTreeResponse callStackResponse) {
        // The entry is removed rather than read, so a second response with the same id, or any id
        // this holder never sent, is dropped.
        PendingRequest pendingRequest = pendingRequests.remove(callStackResponse.getRequestId());

        if (pendingRequest == null) {
            return;
        }

        CallTreeData callStack = callStackResponse.getCallTree();
        if (callStack == null) {
            System.out.println("callstack tree null");
            return;
        }

        applyCallStack(pendingRequest, callStack);
    }

    public void loadCallStack(CallTreeData callStack) {
        applyCallStack(null, callStack);
    }

    private void applyCallStack(PendingRequest pendingRequest, CallTreeData callStack) {
        AbstractTreeView controller = model.getCallStackController();
        ProfileTreeNode targetNode = null;

        if (pendingRequest != null) {
            // locate the requested node in the current model
            if (model != pendingRequest.node.getTree()) {
                TreePath newPath = controller.getPathSelector().findMatchingPath(new TreePath(pendingRequest.node.getPath()), model);

                if (newPath == null) {
                    return;
                }

                targetNode = (ProfileTreeNode) newPath.getLastPathComponent();
            } else {
                targetNode = pendingRequest.node;
            }

            if (targetNode == null || targetNode.getData() == null) {
                return;
            }

            // The target's old children are cleared first, then the controller is told and the
            // response's children are added, so loading the same node twice does not duplicate
            // them.
            CallTreeData parentNode = targetNode.getData().getNode();
            parentNode.clearChildren();
            controller.onNodeDataChanged(targetNode, callStack);

            Iterator children = callStack.childIterator();
            while (children.hasNext()) {
                CallTreeData child = (CallTreeData) children.next();
                parentNode.addChild(child);
            }
        }

        // The builder uses the model and hidden entries of the holder that the controller's tree
        // panel returns, plus the controller's highlight flag and threshold fraction.
        TreeHolder currentHolder = controller.getTreePanel().getHolder();
        CallTreeBuilder builder = new CallTreeBuilder(controller, currentHolder.getModel(), targetNode, false, controller.isHighlightEnabled(), controller.getThresholdFraction(),
            currentHolder.getEntries());
        CallTreeData mergedRoot = callStack;

        mergedRoot.accept(builder);

        // Expansion is skipped in no-GUI mode and for plain loads. Otherwise the target is
        // expanded over the request's index range, and a single child is expanded too.
        if (!FrontendApplication.getInstance().isNoGui()) {
            if (pendingRequest != null && pendingRequest.expandOnLoad) {
                controller.expandNodeRecursively(targetNode, pendingRequest.startIndex, pendingRequest.endIndex, 0);
                controller.expandSingleChild(targetNode);
            }
        }
    }

    private static class PendingRequest {
        private int startIndex;
        private ProfileTreeNode node;
        private int endIndex;
        private boolean expandOnLoad;

        private PendingRequest(ProfileTreeNode node, int startIndex, int endIndex, boolean expandOnLoad) {
            this.startIndex = startIndex;
            this.node = node;
            this.endIndex = endIndex;
            this.expandOnLoad = expandOnLoad;
        }
    }
}
