package com.zendeno.api.platform.data;

/**
 * Information about the interceptors the agent has set up, as returned by the connections'
 * getInterceptorsInfo.
 */
public interface InterceptorsInfo {
}
