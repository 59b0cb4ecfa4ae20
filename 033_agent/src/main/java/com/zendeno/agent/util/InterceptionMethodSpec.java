/*
 * Extends an interception method description with a call limit and a flag for ignoring recursive
 * calls. Both are fixed at construction and exposed here only through getters.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.structures.InterceptionMethod;

public class InterceptionMethodSpec extends InterceptionMethod {
    private int limit;
    private boolean ignoreRecursiveCalls;

    public InterceptionMethodSpec(String enhancedClassName, String methodName, String methodSig, int limit, boolean ignoreRecursiveCalls) {
        super(enhancedClassName, methodName, methodSig);
        this.limit = limit;
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
    }

    /**
     * Leaves the enhanced class name null, for specs that give only a method name and signature.
     */
    public InterceptionMethodSpec(String methodName, String methodSig, int limit, boolean ignoreRecursiveCalls) {
        this(null, methodName, methodSig, limit, ignoreRecursiveCalls);
    }

    public int getLimit() {
        return limit;
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }
}
