/*
 * Extends the tree view state with a CallTreeModel and three ints, width, top and left. All are
 * stored as given with no range check, and the ints are 0 until set.
 */
package com.zendeno.frontend.heap.walker.state;

import com.zendeno.frontend.calltree.CallTreeModel;

public class ValueState
extends TreeViewState {
    private CallTreeModel model;
    private int width;
    private int top;
    private int left;

    public CallTreeModel getModel() {
        return this.model;
    }

    public void setModel(CallTreeModel model) {
        this.model = model;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getTop() {
        return this.top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return this.left;
    }

    public void setLeft(int left) {
        this.left = left;
    }
}
