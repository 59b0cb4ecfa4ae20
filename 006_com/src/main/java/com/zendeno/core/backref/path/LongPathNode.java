/*
 * Path node that keeps its full long id and returns it unchanged from getId.
 */
package com.zendeno.core.backref.path;

class LongPathNode extends AbstractPathNode {
    private long nodeId;

    LongPathNode(long nodeId, AbstractPathNode parent) {
        super(parent);
        this.nodeId = nodeId;
    }

    @Override
    public long getId() {
        return nodeId;
    }
}
