package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script of a trigger's interceptor action, run on entry of the intercepted method with the
 * current object and the method's arguments.
 */
public interface InterceptorActionEnterScript {

    void handleEnter(ScriptContext context, Object currentObject, Object[] parameters) throws Exception;
}
