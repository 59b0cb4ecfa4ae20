/*
 * Holds call tree view state: a CallTreeModel filter, a set of tree paths, a depth, a maximum
 * depth and an index. Each field is stored and returned as given. The setters check nothing
 * between fields, such as depth against maxDepth or index against the paths array.
 */
package com.zendeno.frontend.state;

import com.zendeno.frontend.calltree3.CallTreeModel;
import com.zendeno.frontend.heapwalker.ViewState;

import javax.swing.tree.TreePath;

public class PathState extends ViewState {

    private CallTreeModel filter;

    private TreePath[] paths;
    private int depth;
    private int maxDepth;

    private int index;

    public CallTreeModel getFilter() {
        return filter;
    }

    public void setFilter(CallTreeModel filter) {
        this.filter = filter;
    }

    public TreePath[] getPaths() {
        return paths;
    }

    public void setPaths(TreePath[] paths) {
        this.paths = paths;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
