package com.zendeno.agent.probe.hook;

/**
 * A probe that the dispatcher calls for the methods it is registered for, by method id.
 */
public interface MethodProbe {

	void methodEnter(Class clazz, ScriptResolver scriptResolver, Object instance, Object[] parameters, int methodId) throws Exception;

	void methodExit(Object result, Class clazz, ScriptResolver scriptResolver, int methodId) throws Exception;

	void methodException(Throwable throwable, Class clazz, ScriptResolver scriptResolver, int methodId) throws Exception;

	/**
	 * Writes out what the probe has recorded and not yet written.
	 */
	void flush();

	/**
	 * Called when the probe is replaced.
	 */
	void cleanup();
}
