package com.zendeno.core.calltree;

import com.zendeno.core.model.CallTreeNode2;

/**
 * A call tree node of a probe that also counts the invocations and the failed invocations (errors)
 * of the events recorded at it.
 */
public class CountedCallTreeNode extends CallTreeNode2 {

    private int invocations;
    private int errors;

    public CountedCallTreeNode(long methodId, short lineNumber) {
        super(methodId, lineNumber);
    }

    public int getInvocations() {
        return invocations;
    }

    public int getErrors() {
        return errors;
    }
}
