package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script, compiled by the frontend and loaded by class name in the profiled JVM, that names a
 * request (a servlet request, an AI model request, a message) for the call tree and hot spots; null
 * leaves the request unnamed.
 */
public interface RequestResolverScript {

    String getName(ScriptContext context, Object request);
}
