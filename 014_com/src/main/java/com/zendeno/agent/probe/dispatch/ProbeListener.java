/*
 * Callbacks for entering an instrumented method and for leaving it normally or by exception, keyed
 * by method id.
 */
package com.zendeno.agent.probe.dispatch;

public interface ProbeListener {
    void methodEnter(Class clazz, Object thisObject, Object[] params, int id) throws Exception;

    void methodExit(Object thisObject, Class clazz, int id) throws Exception;

    void methodException(Throwable e, Class clazz, int id) throws Exception;
}
