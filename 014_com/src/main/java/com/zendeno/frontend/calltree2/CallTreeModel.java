/*
 * Tree model that takes the owning view's display mode and aggregation level when it is built and
 * starts with a root node that wraps no call node. It also holds a saved path, a list of node id
 * and line number pairs, which can be set, copied from another model, extended with a node's path
 * or cleared. buildPath turns a node's tree path into such pairs and skips the root.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.treeview.TreeViewMode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * A tree model for the call tree view(s).
 */
public class CallTreeModel extends com.zendeno.frontend.calltree.CallTreeModel {
    private boolean treeMapMode;
    private AggregationLevel dataCache;
    private List<ObjectLocation> savedPath;

    /**
     * Create a new CallTreeModel.
     */
    public CallTreeModel(AbstractCallTreeView view) {
        super(view);
        // Tree map mode is fixed at construction; a later change of the view's mode does not reach
        // this model.
        this.treeMapMode = view.getDisplayMode() == TreeViewMode.TREE_MAP;
        this.dataCache = view.getAggregationLevel();
        // The root wraps no core call node, which CallTreeNode treats as the root case.
        setRoot(new CallTreeNode(null, this));
    }

    public AbstractCallTreeView getView() {
        return (AbstractCallTreeView)getSource();
    }

    /**
     * Test whether this tree model is in tree map mode.
     *
     * @return whether this tree model is in tree map mode
     */
    public boolean isTreeMap() {
        return treeMapMode;
    }

    public AggregationLevel getDataCache() {
        return dataCache;
    }

    public void copyPathFrom(CallTreeModel other) {
        // Only the list reference is taken, so both models then point to the same list object.
        savedPath = other.savedPath;
    }

    public void setSavedPath(List<ObjectLocation> savedPath) {
        this.savedPath = savedPath;
    }

    public void extendPath(CallTreeNode node) {
        // buildPath copies the old entries into a new list before appending, so the previous list
        // itself is left unchanged.
        savedPath = buildPath(node, savedPath);
    }

    public static List<ObjectLocation> pathOf(CallTreeNode node) {
        return buildPath(node, null);
    }

    public static List<ObjectLocation> buildPath(CallTreeNode node, List<ObjectLocation> startWith) {
        TreePath path = new TreePath(node.getPath());
        List<ObjectLocation> list = new ArrayList<>();
        if (startWith != null) {
            list.addAll(startWith);
        }
        int count = path.getPathCount();
        // ignore root level
        for (int i=1; i<count; i++) {
            CallTreeNode n = (CallTreeNode)path.getPathComponent(i);
            list.add(new ObjectLocation(n.getCallNode().getNodeId(), n.getLineNumber2()));
        }
        return list;
    }

    public List<ObjectLocation> getSavedPath() {
        return savedPath;
    }

    public void clearSavedPath() {
        this.savedPath = null;
    }

}
