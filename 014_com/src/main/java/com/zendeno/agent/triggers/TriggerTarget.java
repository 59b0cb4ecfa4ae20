/*
 * Adapts probe listener callbacks to a trigger's action chain. Each enter, exit and exception
 * callback is forwarded with the fixed method identifier this target was built with, and the flags
 * argument is dropped.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.probe.dispatch.ProbeListener;

public class TriggerTarget implements ProbeListener {
    /**
     * Passed on every forwarded call, so the shared chain knows which configured method fired.
     */
    private final MethodIdentifier methodIdentifier;
    private final TriggerActionChain actionChain;

    public TriggerTarget(MethodIdentifier methodIdentifier, TriggerActionChain actionChain) {
        this.methodIdentifier = methodIdentifier;
        this.actionChain = actionChain;
    }

    public void methodEnter(Class clazz, Object thisRef, Object[] args, int flags) throws Exception {
        actionChain.methodEnter(clazz, methodIdentifier, thisRef, args);
    }

    public void methodExit(Object retval, Class clazz, int flags) throws Exception {
        actionChain.methodExit(clazz, methodIdentifier, retval);
    }

    public void methodException(Throwable exc, Class clazz, int flags) throws Exception {
        actionChain.methodException(clazz, methodIdentifier, exc);
    }

}
