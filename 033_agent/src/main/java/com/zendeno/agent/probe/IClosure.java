package com.zendeno.agent.probe;

import java.util.HashMap;

/**
 * Per-thread cache of a context: each thread starts with its own empty map, so lookups in it need
 * no locking.
 */
public class IClosure extends ThreadLocal {

    private final Object owner;

    public IClosure(Object owner) {
        this.owner = owner;
    }

    protected Object initialValue() {
        return new HashMap();
    }
}
