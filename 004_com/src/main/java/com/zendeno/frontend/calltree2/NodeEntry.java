/*
 * Keeps the state of one call tree view: model, tree widget, selection, panel and column lists per
 * node type. It also tracks asynchronous node data requests. startRequest asks the view to fetch
 * data and stores a PendingRequest under the returned request number. onResponse matches a
 * LineTimesResult to that entry and grafts the returned children into the requested node. It then
 * rebuilds the tree nodes with ThreadTreeBuilder and, if asked, expands them. Access to the
 * pending map is synchronized between startRequest, onResponse and hasPendingRequests.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.tree.TreeWidget;
import com.zendeno.core.comm.data.LineTimesResult;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.hiddenelements2.ColumnEntry;
import com.zendeno.frontend.hiddenelements2.ThreadTreeNodeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class NodeEntry
{
    private ThreadTreeModel model;
    private CallTreeNode2 callTree;
    private TreeWidget tree;
    private TreeModelBase selection;
    private JPanel panel;
    /**
     * Each node type has its own column list, so switching the view's node type switches the
     * columns without losing the others.
     */
    private Map<ThreadTreeNodeType, List<ColumnEntry>> itemsByType = new HashMap<ThreadTreeNodeType, List<ColumnEntry>>();
    /**
     * Keyed by the request number from fetchNodeData; an entry is removed only when its response
     * arrives.
     */
    private Map<Integer, PendingRequest> pendingRequests = new HashMap<Integer, PendingRequest>();


    public NodeEntry(ThreadTreeModel model)
    {
        this.model = model;
    }


    public ThreadTreeModel getModel()
    {
        return model;
    }


    public void setModel(ThreadTreeModel model)
    {
        // A widget attached later through setTree is not given this model, so order matters when
        // both are set.
        this.model = model;
        if (tree != null)
        {
            tree.setModel(model);
        }
    }


    public synchronized boolean hasPendingRequests()
    {
        return !pendingRequests.isEmpty();
    }


    public List<ColumnEntry> getItems()
    {
        ThreadTreeNodeType nodeType = model.getView().getNodeType();
        // The same list object is returned on repeat calls, so changes callers make to it persist
        // for that node type.
        return itemsByType.computeIfAbsent(nodeType, key -> new ArrayList<>());
    }


    public CallTreeNode2 getCallTree()
    {
        return callTree;
    }


    public void setCallTree(CallTreeNode2 callTree)
    {
        this.callTree = callTree;
    }


    public TreeWidget getTree()
    {
        return tree;
    }


    public void setTree(TreeWidget tree)
    {
        this.tree = tree;
    }


    public TreeModelBase getSelection()
    {
        return selection;
    }


    public void setSelection(TreeModelBase selection)
    {
        this.selection = selection;
    }


    public JPanel getPanel()
    {
        return panel;
    }


    public void setPanel(JPanel panel)
    {
        this.panel = panel;
    }


    public void expandSingleRoot()
    {
        //expand the root node if there is only one root
        TreeNode root = (TreeNode)model.getRoot();
        // With exactly one child under the root, the path root → child is expanded; with zero or
        // two children nothing happens.
        if (tree != null && root.getChildCount() == 1 &&
                model.getView().shouldExpandSingleRoot())
        {
            tree.expandPath(new TreePath(new Object[] { root, root.getChildAt(0) }));
        }
    }


    public void refreshTree()
    {
        ((CallTreeNode) model.getRoot()).invalidate();
        tree.repaint();
    }


    /**
     * Starts a node request for the specified node.
     * @param node start node
     * @param start first index to return
     * @param end last index to return
     * @param expand determines if the node should be expanded using {@link CallTreeView#expandNodeRecursively(CallTreeNode, int, int, int)}
     * after the data arrived
     * @return request number, or 0 if no request was started
     */
    public synchronized int startRequest(CallTreeNode node, int start, int end, boolean expand)
    {
        // Nodes without a call tree, or with node id 0, cannot be requested and yield 0.
        if (node.getCallTree() == null || node.getCallTree().getNodeId() == 0)
        {
            return 0;
        }
        int request = model.getView().fetchNodeData(node, start, end);
        // Non-positive request numbers are returned but not tracked, so no response can be matched
        // to them.
        if (request > 0)
        {
            PendingRequest pending = new PendingRequest(node, start, end, expand);
            pendingRequests.put(request, pending);
        }
        return request;
    }


    public synchronized void onResponse(LineTimesResult result)
    {
        // Removing the entry makes each response apply at most once; unknown or repeated ids
        // return silently.
        PendingRequest pending = pendingRequests.remove(result.getRequestId());
        if (pending == null)
        {
            return;
        }
        CallTreeNode2 returnTree = result.getCallTree();
        if (returnTree == null)
        {
            // The pending entry is already gone at this point, so a response without a tree simply
            // drops the request.
            return;
        }
        applyResponse(pending, returnTree);
    }


    /**
     * Runs while onResponse holds this entry's lock.
     */
    private void applyResponse(PendingRequest pending, CallTreeNode2 returnTree)
    {
        CallTreeView treeView = model.getView();
        CallTreeNode dataStartNode = null;
        if (pending != null)
        {
            //get node that was used for the request
            if (model != pending.node.getModel())
            {
                //node belongs to another model, find it in the current tree
                TreePath startPath = new TreePath(pending.node.getPath());
                //construct tree path for the current model
                TreePath nodeAfterHistoryChange = treeView.getPathBuilder().buildPath(startPath, model);
                if (nodeAfterHistoryChange == null)
                {
                    // If the requested node's path no longer exists in the current model, the
                    // response is discarded.
                    return;
                }
                CallTreeNode nodeWithNewModel = (CallTreeNode) nodeAfterHistoryChange.getLastPathComponent();
                dataStartNode = nodeWithNewModel;
            }
            else
            {
                dataStartNode = pending.node;
            }
            if (dataStartNode == null || dataStartNode.getCallTree() == null)
            {
                return;
            }
            CallTreeNode2 startTree = dataStartNode.getCallTree();
            // The children are cleared first, so the node ends up with exactly the returned
            // children rather than a merge; onNodeDataChanged sees the cleared node together with
            // the returned tree.
            startTree.resetChildren();
            treeView.onNodeDataChanged(dataStartNode, returnTree);
            Iterator joinedChildren = returnTree.childIterator();
            while (joinedChildren.hasNext())
            {
                startTree.addChild((CallTreeNode2)joinedChildren.next());
            }
        }
        //build nodes for the request before any immediate expand is executed
        NodeEntry focusedNode = treeView.getEntryManager().getCurrentEntry();
        // The builder uses the model and columns of the entry manager's current entry, which need
        // not be this entry.
        returnTree.traverse(new ThreadTreeBuilder(treeView, focusedNode.getModel(), dataStartNode, false, treeView.getThreadFilter(), treeView.getStateFilter(), focusedNode.getItems()));

        if (!FrontendApplication.getInstance().isBatchMode() && pending != null && pending.expand)
        {
            // Expands the rows from startIndex to endIndex with depth argument 0, then opens a
            // lone child. None of this happens in batch mode.
            treeView.expandNodeRecursively(dataStartNode, pending.startIndex, pending.endIndex, 0);
            //expand single child
            treeView.expandSingleChild(dataStartNode);
        }
    }


    /**
     * Holds the arguments of startRequest until the matching response arrives.
     */
    private static class PendingRequest
    {
        private int startIndex;
        private CallTreeNode node;
        private int endIndex;
        private boolean expand;


        private PendingRequest(CallTreeNode node, int startIndex, int endIndex, boolean expand)
        {
            this.startIndex = startIndex;
            this.node = node;
            this.endIndex = endIndex;
            this.expand = expand;
        }
    }
}
