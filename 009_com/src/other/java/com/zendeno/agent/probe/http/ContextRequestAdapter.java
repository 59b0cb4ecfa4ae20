/*
 * Adapts a request for a RequestContext. bind must run before any lookup. The header source comes
 * from bind, or else from the context on the first getHeader call, and is then kept. The method
 * name likewise falls back to the context.
 */
package com.zendeno.agent.probe.http;

class ContextRequestAdapter extends RequestAdapter {

  // Marks a header source that still has to be resolved from the request
  private static final Object UNSET = new Object();

  private Object source;
  private RequestContext context;

  public void bind(RequestContext context, Object request, Object sourceResolverParameter,
                   String method) {
    init(request, method);
    this.context = context;
    if (sourceResolverParameter == null) {
      this.source = UNSET;
    } else {
      this.source = sourceResolverParameter;
    }
  }

  @Override
  public String getHeader(String name) {
    if (source == UNSET) {
      // Resolved once: if it yields null, source is no longer UNSET, so all later lookups return
      // null without asking again.
      source = context.resolveHeaderSource(request);
    }
    if (source == null) {
      return null;
    }
    // Slot 0 of the shared args array is overwritten on each call, so each lookup carries only the
    // current header name.
    args[0] = name;
    return context.formatHeader(source, args);
  }

  @Override
  public String getMethod() {
    if (method == null) {
      return context.getMethodName(request);
    }
    return method;
  }
}
