/*
 * Adapts a request whose headers and method come straight from a RequestDataAccess. bind sets the
 * source, request and method before use, and each header lookup queries the source again.
 */
package com.zendeno.agent.probe.http;

class SourceRequestAdapter extends RequestAdapter {

  private RequestDataAccess source;

  public void bind(RequestDataAccess source, Object request, String method) {
    init(request, method);
    this.source = source;
  }

  @Override
  public String getHeader(String name) {
    args[0] = name;
    CharSequence value = source.formatHeader(request, args);
    // A null result stays null instead of turning into the text "null".
    if (value == null) {
      return null;
    } else {
      return value.toString();
    }
  }

  @Override
  public String getMethod() {
    if (method == null) {
      return source.getMethodName(request);
    }
    return method;
  }
}
