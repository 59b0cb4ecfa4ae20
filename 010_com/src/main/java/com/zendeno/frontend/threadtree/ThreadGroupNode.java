/*
 * Named tree node of the THREAD_GROUP kind, which sorts right after containers; it holds an
 * included flag fixed at construction.
 */
package com.zendeno.frontend.threadtree;

/**
 * A thread group in a tree structure.
 */
public class ThreadGroupNode extends NamedNode {
    private final boolean included;

    public ThreadGroupNode(String groupName, boolean included) {
        super(groupName);
        this.included = included;
    }

    public boolean getIncluded() {
        return included;
    }

    @Override
    protected NodeKind getKind() {
        return NodeKind.THREAD_GROUP;
    }
}
