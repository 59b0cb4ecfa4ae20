/*
 * Wraps a Function so each apply call is bracketed by the interceptor's enter and exit hooks. Both
 * hooks receive the wrapped function and the two stored arguments. Whatever enter returns is
 * handed back to exit. Failures in either hook are caught and logged instead of propagating, so
 * the function's own result or exception reaches the caller.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.SiteRestorer;
import com.zendeno.agent.probe.recording.ProbeLog;

import java.util.function.Function;

public class InterceptedFunction implements Function {
    private final Function function;
    private final SiteRestorer interceptor;
    private final Object firstArg;
    private final Object secondArg;

    public InterceptedFunction(Function function, SiteRestorer interceptor, Object firstArg, Object secondArg) {
        this.function = function;
        this.interceptor = interceptor;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public Object apply(Object arg) {
        Object localObject;
        try {
            localObject = this.interceptor.enter(this.function, this.firstArg, this.secondArg);
        } catch (Throwable e) {
            ProbeLog.logThrowable(e);
            // If enter fails, the call still proceeds and exit receives null as its first
            // argument.
            localObject = null;
        }
        try {
            return this.function.apply(arg);
        } finally {
            try {
                // This runs in finally, so exit is reached whether apply returns normally or
                // throws.
                this.interceptor.exit(localObject, this.function, this.firstArg, this.secondArg);
            } catch (Throwable e) {
                ProbeLog.logThrowable(e);
            }
        }
    }
}
