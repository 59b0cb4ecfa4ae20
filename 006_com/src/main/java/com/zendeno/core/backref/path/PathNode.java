/*
 * Search-tree node for PathSearch, linked to its parent with a depth one higher. compareTo returns
 * other.depth minus own depth, so a priority queue polls the deepest node first.
 */
package com.zendeno.core.backref.path;

class PathNode implements Comparable{
    int nodeId;
    PathNode parent;
    private int depth;
    PathNode(int nodeId, PathNode parent) {
        this.nodeId = nodeId;
        this.parent = parent;
        if (parent != null) {
            depth = parent.depth+1;
        }
    }

    public int depthDiff(PathNode other){
        int otherDepth =other.depth;
        int ownDepth = depth;

        return otherDepth-ownDepth;
    }

    @Override
    public int compareTo(Object o) {
        return depthDiff((PathNode)o);
    }
}
