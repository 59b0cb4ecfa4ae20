/*
 * Base node for the root-path search. Each node links to the node it was reached from and stores a
 * depth one greater than that node. compareTo returns other.depth minus own depth, so a priority
 * queue polls deeper nodes first.
 */
package com.zendeno.core.backref.path;

abstract class AbstractPathNode implements Comparable{

    private AbstractPathNode parent;
    private int depth;

    AbstractPathNode(AbstractPathNode parent) {
        this.parent = parent;
        if (parent != null)
            this.depth = parent.depth + 1;
    }

    public abstract long getId();

    public int depthDiff(AbstractPathNode other){
        int otherDepth = other.depth;
        int ownDepth = depth;
        return otherDepth-ownDepth;
    }

    public AbstractPathNode getParent() {
        return parent;
    }

    @Override
    public int compareTo(Object o) {
        return depthDiff((AbstractPathNode)o);
    }
}
