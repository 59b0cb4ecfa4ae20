package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script of a script probe: returns the payload text for an intercepted call, or null when
 * the call is not recorded.
 */
public interface ProbeScript {

    String getPayload(ScriptContext context, Class clazz, Object instance, Object[] parameters) throws Exception;
}
