package com.zendeno.core.heap2;

/**
 * A frame of a call tree: a method id and line number, and the frame it was called from (null at
 * the root).
 */
public interface StackFrameNode {

    long getMethodId();

    short getLineNumber();

    StackFrameNode getParentNode();

    /**
     * The node's key is its method id.
     */
    default long getKey() {
        return getMethodId();
    }
}
