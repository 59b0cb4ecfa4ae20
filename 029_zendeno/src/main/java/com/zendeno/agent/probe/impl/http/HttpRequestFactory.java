/*
 * Declares creation of HttpRequest objects through a builder, header lookups whose arguments
 * travel in an Object array, a per-object cache reference and compilation of resolver scripts from
 * strings; the nested builder has one overload for a context and one for a source.
 */
package com.zendeno.agent.probe.impl.http;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.api.agent.HttpRequest;

import java.util.concurrent.atomic.AtomicReference;

public interface HttpRequestFactory {
    HttpRequest create(HttpRequestFactoryBuilder factory, Object arg1, Object arg2, String arg3);

    Object resolveContext(Object arg);

    String getHeaderValue(Object arg1, Object[] args);

    String findHeaderValue(Object arg1, Object[] args);

    AtomicReference getCache(Object arg);

    RequestResolverScript[] compileScripts(String[] arg);

    interface HttpRequestFactoryBuilder {
        HttpRequest build(HttpRequestContext arg1, Object arg2, Object arg3, String arg4);

        HttpRequest build(HttpRequestSource arg1, Object arg2, String arg3);
    }
}
