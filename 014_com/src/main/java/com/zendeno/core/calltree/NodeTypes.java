package com.zendeno.core.calltree;

/**
 * Method keys of call tree nodes that stand for no method.
 */
public final class NodeTypes {

    /**
     * Key of a payload node: like the named nodes, it has no method, so its key is 0.
     */
    public static final long PAYLOAD = 0L;

    private NodeTypes() {
    }
}
