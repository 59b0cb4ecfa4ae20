/*
 * The first get on each thread creates a fresh ComparatorSupport.StateHolder, so threads never
 * share one.
 */
package com.zendeno.agent.probe.hibernate;

class StateHolderLocal extends ThreadLocal {
    private final ComparatorSupport this$0;

    StateHolderLocal(ComparatorSupport comparatorSupport) {
        this$0 = comparatorSupport;
    }

    protected Object initialValue() {
        return new ComparatorSupport.StateHolder();
    }
}
