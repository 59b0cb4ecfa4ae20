package com.zendeno.core.execution;

import com.zendeno.core.model.CallTreeNode2;

/**
 * Call tree node that stands for a named execution rather than a method; it has no method id and
 * no line, and siblings are merged by name.
 */
public class ExecutionNode extends CallTreeNode2 {
    private final String name;

    public ExecutionNode(String name) {
        super(0, (short)0);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
