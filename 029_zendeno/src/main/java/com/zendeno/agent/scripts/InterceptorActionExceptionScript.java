package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script of a trigger's interceptor action, run when the intercepted method exits with an
 * exception.
 */
public interface InterceptorActionExceptionScript {

    void handleException(ScriptContext context, Throwable throwable) throws Exception;
}
