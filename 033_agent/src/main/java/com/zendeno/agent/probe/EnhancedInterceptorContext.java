/*
 * Extends InterceptorContext with getOpenEventDescriptor, which maps an object, an int and a flag
 * to a Descriptor.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptorContext;

public interface EnhancedInterceptorContext extends InterceptorContext
{
    public abstract Descriptor getOpenEventDescriptor(Object obj, int i, boolean flag);
}
