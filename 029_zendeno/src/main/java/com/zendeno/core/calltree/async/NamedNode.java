package com.zendeno.core.calltree.async;

import com.zendeno.core.heap2.CallTreeNode2;

/**
 * A call tree node that stands for a label rather than a method: it has no method key or line, and
 * its siblings are matched by name when trees are merged.
 */
public class NamedNode extends CallTreeNode2 {

    private final String name;

    public NamedNode(String name) {
        super(0, (short) 0);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ": " + getValue() + " us, " + getCallCount();
    }
}
