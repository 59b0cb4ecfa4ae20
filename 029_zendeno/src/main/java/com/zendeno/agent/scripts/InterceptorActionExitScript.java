package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script of a trigger's interceptor action, run on a normal exit of the intercepted method
 * with its return value (null for void methods).
 */
public interface InterceptorActionExitScript {

    void handleExit(ScriptContext context, Object returnValue) throws Exception;
}
