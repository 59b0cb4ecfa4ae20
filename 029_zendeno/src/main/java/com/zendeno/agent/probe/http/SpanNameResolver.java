/*
 * Single-method hook that takes an object, a base name and a path and returns an Object.
 */
package com.zendeno.agent.probe.http;

public interface SpanNameResolver {

    Object resolveName(Object obj, String baseName, String path);

}
