package com.zendeno.telemetry2;

/**
 * A node of the trees that MBeanTreeBuilder and PathTreeBuilder build: it takes child nodes of type T.
 */
public interface TreeNode<T> {
    void addChild(T child);
}
