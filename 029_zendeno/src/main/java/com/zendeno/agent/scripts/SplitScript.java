package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that gives the split name of a call from its class, its instance and its arguments;
 * null does not split the call. Scripts with up to five arguments get them one by one, others as an
 * array.
 */
public interface SplitScript {

    String enter(ScriptContext context, Class clazz, Object object, Object[] args) throws Exception;

    String enter(ScriptContext context, Class clazz, Object object, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) throws Exception;
}
