/*
 * Marks a node reached as a referrer of its parent, so rebuildPath reverses that link.
 */
package com.zendeno.core.backref.path;

class ForwardPathNode extends PathNode {
    ForwardPathNode(int nodeId, PathNode parent) {
        super(nodeId, parent);
    }
}
