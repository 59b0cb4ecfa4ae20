package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that computes the complexity value of a call (for instance the size of a collection
 * argument) from its class, its instance and its arguments. Scripts with up to five arguments get them
 * one by one, others as an array.
 */
public interface ComplexityScript {

    long enter(ScriptContext context, Class clazz, Object object, Object[] args) throws Exception;

    long enter(ScriptContext context, Class clazz, Object object, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) throws Exception;
}
