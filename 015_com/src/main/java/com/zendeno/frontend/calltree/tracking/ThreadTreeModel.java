/*
 * Serves as the tree model for a thread call-tree view. It copies the view's tree-map mode and
 * aggregation level once, at construction, and starts with a root node that has no call tree. It
 * also holds a list of id and line number pairs taken from node paths, which callers can replace,
 * share with another model, extend from a node or clear. The static helpers build such lists
 * without touching any model.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.frontend.view.tree.scope.TreeScope;
import com.zendeno.frontend.view.tree.model.TreeModelBase;
import com.zendeno.frontend.view.tree.mode.TreeViewMode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

public class ThreadTreeModel extends TreeModelBase {

    private boolean treeMapMode;
    private ProfileScope aggregationLevel;

    // id and line number pairs of node paths
    private List<ObjectLocation> samples;


    public ThreadTreeModel(ThreadTreeView view) {
        super(view);
        // This value and the aggregation level are read only here, and no method in this class
        // updates them later.
        this.treeMapMode = view.getTreeViewMode() == TreeViewMode.TREE_MAP;
        this.aggregationLevel = view.getAggregationLevel();
        setRoot(new ThreadTreeNode(null, this));
    }


    public ThreadTreeView getView() {
        return (ThreadTreeView)getOwner();
    }


    public boolean isTreeMapMode() {
        return treeMapMode;
    }


    public ProfileScope getAggregationLevel() {
        return aggregationLevel;
    }


    public void copySamplesFrom(ThreadTreeModel model) {
        // Shares the same list object rather than copying it, and appendPathSamples always builds
        // a new list, so neither model changes the list the other holds.
        samples = model.samples;
    }


    public void setSamples(List<ObjectLocation> samples) {
        this.samples = samples;
    }


    public void addPathSamples(ThreadTreeNode node) {
        samples = appendPathSamples(node, samples);
    }


    public static List<ObjectLocation> getPathSamples(ThreadTreeNode node) {
        return appendPathSamples(node, null);
    }


    /**
     * Returns a new list and leaves the given one untouched; for a node three levels below the
     * root and a two-element input, the path count is 4, the loop adds 3 pairs, and the result has
     * 5 elements.
     */
    public static List<ObjectLocation> appendPathSamples(ThreadTreeNode node, List<ObjectLocation> samples) {
        TreePath path = new TreePath(node.getPath());
        List<ObjectLocation> pathSamples;
        if (samples == null) {
            pathSamples = new ArrayList<ObjectLocation>();
        } else {
            pathSamples = new ArrayList<ObjectLocation>(samples);  // copy into new list before appending
        }

        int pathCount = path.getPathCount();
        for (int i = 1; i < pathCount; i++) {
            // start from index 1 to skip the root node
            ThreadTreeNode treeNode = (ThreadTreeNode)path.getPathComponent(i);
            pathSamples.add(new ObjectLocation(treeNode.getCallTree().getId(), treeNode.getLineNumber()));
        }
        return pathSamples;
    }


    public List<ObjectLocation> getSamples() {
        return samples;
    }


    public void clearSamples() {
        samples = null;
    }


    @Override
    public TreeScope getScope() {
        // Both conditions must hold; a sampled view filtered to any other thread state falls back
        // to the base scope.
        if (getView().getOptions().isSampled() && getView().getThreadStateFilter() == ThreadStateFilter.RUNNING) {
            return TreeScope.SAMPLES;
        } else {
            return super.getScope();
        }
    }
}
