/*
 * Tree state extended with a call tree node and three integers for depth, offset and count, each
 * stored as given. Because it extends TreeState, it also carries paths, history and context, and
 * it can use revealPaths and syncView.
 */
package com.zendeno.frontend.heapwalker.views.state;

import com.zendeno.frontend.calltree2.CallTree;

public class ViewSettings
        extends TreeState
{
    private CallTree node;
    private int depth;
    private int offset;
    private int count;

    public CallTree getNode() {
        return node;
    }

    public void setNode(CallTree node) {
        this.node = node;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
