/*
 * Extends RequestFactory with access to request attributes, to state data kept in
 * DelegatingWrapper objects, and to a request's header, host and method name; requests are passed
 * as plain Object.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.probe.wrapper.DelegatingWrapper;

public interface RequestDataAccess extends RequestFactory {

  void setAttributeFlag(Object request, Object id, Object object, boolean b);
  Object getAttribute(Object request, Object id);
  Object getStateAt(DelegatingWrapper object, int id);
  void setState(Object request, DelegatingWrapper delegatingWrapper);
  DelegatingWrapper lookupState(Object object);
  void setStateData(DelegatingWrapper wrapper, Object id, Object state);
  Object getStateData(DelegatingWrapper obj, Object id);

  CharSequence getHeaderValue(Object request);
  CharSequence getHostValue(Object request);
  String getMethodName(Object request);
}
