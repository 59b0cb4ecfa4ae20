/*
 * Lets a caller replace a handler object with one bound to a call-site id.
 */
package com.zendeno.agent.probe.controller;

public interface HandlerWrapper {
   Object wrapHandler(Object handler, int callSiteId);
}
