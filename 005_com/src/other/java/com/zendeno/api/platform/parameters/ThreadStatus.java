/*
 * Lets API callers choose a thread state. Each constant delegates getName to the wrapped call-tree
 * scope's API name and toString to that scope's own toString.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.calltree.request.CallTreeScope;

/**
 * Parameter to configure which thread state to select when retrieving data.
 */
public enum ThreadStatus {
    ALL(CallTreeScope.ALL),
    RUNNING(CallTreeScope.RUNNING),
    SLEEPING(CallTreeScope.SLEEPING),
    BLOCKING(CallTreeScope.BLOCKING),
    NET_IO(CallTreeScope.NET_IO);

    private final CallTreeScope base;
    
    ThreadStatus(CallTreeScope base) {
        this.base = base;
    }

    public String getName() {
        return base.getApiName();
    }

    @Override
    public String toString() {
        return base.toString();
    }
}
