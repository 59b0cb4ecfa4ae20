package com.zendeno.agent.util;

import com.zendeno.agent.probe.structures.InterceptionMethod;

/**
 * Interception method that also carries the id of the interception and whether the callee gets a
 * real interceptor context.
 */
public class ExtendedInterceptionMethod extends InterceptionMethod {
    private final int id;
    private final boolean createRealContext;

    public ExtendedInterceptionMethod(String methodName, String methodSignature, int id, boolean createRealContext) {
        super(methodName, methodSignature);
        this.id = id;
        this.createRealContext = createRealContext;
    }
}
