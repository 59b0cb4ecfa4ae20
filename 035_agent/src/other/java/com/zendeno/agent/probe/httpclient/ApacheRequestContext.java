/*
 * Reflection context that also supplies the RequestWrapper used to wrap Apache HttpClient
 * requests.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.probe.support.ReflectionContext;

public abstract class ApacheRequestContext extends ReflectionContext<ProbeReflectionAccessor> {

    public abstract RequestWrapper getRequestWrapper();

}
