/*
 * Creates a new WeakHashMap the first time each thread calls get, so no map is shared between
 * threads. Entries drop out once their keys are no longer strongly reachable.
 */
package com.zendeno.agent.probe;

import java.util.WeakHashMap;

/**
 * ThreadLocal holding a WeakHashMap per thread
 */

class WeakMapLocal extends ThreadLocal
{
    final private ProbeInterceptorContext owner;
    WeakMapLocal(ProbeInterceptorContext owner)
    {
        this.owner = owner;
    }

    protected Object initialValue()
    {
        return new WeakHashMap();
    }

}
