/*
 * Abstraction for running a typed callback with its payload at a numbered site, given a response
 * object and returning an Object.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.Callback;

public interface SiteInvoker {
    <P> Object runWithPayload(Object response, Callback<P> callback, P payload, int siteId);
}
