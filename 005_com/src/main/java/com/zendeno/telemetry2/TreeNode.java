package com.zendeno.telemetry2;

/**
 * A node of a value tree that the tree builders add children to.
 * @param <T> the type of the child nodes
 */
public interface TreeNode<T extends TreeNode> {
    void addChild(T child);
}
