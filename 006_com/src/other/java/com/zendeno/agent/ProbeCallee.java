/*
 * Forwards enter, exit and exception callbacks from instrumented methods to the interceptor
 * handler that InstrumentationTargetFactory returns for the given id. Calls are forwarded only
 * while probe recording is on. A missing handler is ignored, and a Throwable from a handler goes
 * to ProbeHandler.handleThrowable instead of reaching the instrumented method.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.InstrumentationTargetFactory;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorHandler;

public class ProbeCallee
{
    /**
     * Gate for the three hooks; false until setProbeRecording(true).
     */
    private static boolean probeRecording = false;

    public static void setProbeRecording(boolean recording) {
        probeRecording = recording;
    }

    public static void __ejt_i_enter(int interceptorId, Class clazz, String className, String methodName, String signature, Object target, Object[] args) {
        if(probeRecording) {
            InterceptorHandler handler = InstrumentationTargetFactory.getHandler(interceptorId);
            if(handler != null) {
                try {
                    handler.onEnter(target, clazz, className, methodName, signature, args);
                }
                catch(Throwable throwable) {
                    ProbeHandler.handleThrowable(throwable);
                }
            }
        }
    }

    /**
     * Unlike the exit hook in InterceptionCallee, the target is passed on along with the return
     * value.
     */
    public static void __ejt_i_exit(Object returnValue, int interceptorId, Class clazz, String className, String methodName, String signature, Object target) {
        if(probeRecording) {
            InterceptorHandler handler = InstrumentationTargetFactory.getHandler(interceptorId);
            if(handler != null) {
                try {
                    handler.onExit(target, clazz, className, methodName, signature, returnValue);
                }
                catch(Throwable throwable) {
                    ProbeHandler.handleThrowable(throwable);
                }
            }
        }
    }

    public static void __ejt_i_exception(Throwable exception, int interceptorId, Class clazz, String className, String methodName, String signature, Object target) {
        if(probeRecording) {
            InterceptorHandler handler = InstrumentationTargetFactory.getHandler(interceptorId);
            if(handler != null) {
                try {
                    handler.onException(target, clazz, className, methodName, signature, exception);
                }
                catch(Throwable throwable) {
                    ProbeHandler.handleThrowable(throwable);
                }
            }
        }
    }

}
