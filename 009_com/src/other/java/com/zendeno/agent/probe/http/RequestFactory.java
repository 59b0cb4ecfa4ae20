/*
 * Builds HttpRequest objects and resolves header sources, header and path text, counters and
 * resolver scripts. Its nested builder has one entry point per adapter kind: fromContext takes the
 * same arguments as ContextRequestAdapter.bind, and fromSource the same as
 * SourceRequestAdapter.bind.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.api.agent.HttpRequest;

import java.util.concurrent.atomic.AtomicReference;

public interface RequestFactory {

  HttpRequest createRequest(RequestBuilder builder, Object request, Object sourceResolver,
                             String method);
  Object resolveHeaderSource(Object object);
  String formatHeader(Object object, Object[] args);
  String formatPath(Object object, Object[] args);
  AtomicReference getCounter(Object object);
  RequestResolverScript[] loadScripts(String[] names);

  interface RequestBuilder {
    HttpRequest fromContext(RequestContext context, Object request, Object sourceResolverParameter,
                            String method);
    HttpRequest fromSource(RequestDataAccess dataAccess, Object request, String method);
  }
}
