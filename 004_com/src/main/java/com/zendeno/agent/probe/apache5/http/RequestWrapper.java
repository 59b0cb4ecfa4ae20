/*
 * Wraps a request object, given a properties key and the name of a request header.
 */
package com.zendeno.agent.probe.apache5.http;

public interface RequestWrapper {
    public Object wrap(Object request, String propertiesKey, String requestHeader);
}
