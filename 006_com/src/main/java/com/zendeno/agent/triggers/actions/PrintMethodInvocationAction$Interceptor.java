package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Probe that logs each entered, exited or exceptionally exited method to TriggerLog.out,
 * optionally with the stack of the entering call.
 */
class PrintMethodInvocationAction$Interceptor extends BaseInterceptorProbe {
    private boolean printStackTrace;

    public PrintMethodInvocationAction$Interceptor(boolean printStackTrace) {
        this.printStackTrace = printStackTrace;
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class clazz, String declaringClassName, String methodName, String methodSignature, Object[] parameters) {
        TriggerLog.out.println("trigger method enter:");
        TriggerLog.out.println("  declaringClass " + declaringClassName);
        TriggerLog.out.println("  methodName " + methodName);
        TriggerLog.out.println("  methodSignature " + methodSignature);
        TriggerLog.out.println("  object " + object);
        // Arrays.asList requires a non-null parameters array; a null array throws here and the
        // enter record is cut off after the object line.
        TriggerLog.out.println("  parameters " + Arrays.asList(parameters));

        if (printStackTrace) {
            TriggerLog.out.println("  stack trace: ");
            StringWriter sw = new StringWriter();
            // The exception is only a carrier for the current stack; it is never thrown.
            new Exception("Stack trace").printStackTrace(new PrintWriter(sw, true));
            TriggerLog.out.print(sw.toString());
        }
        // Only the enter record ends with a blank line; exit records are printed without a
        // separator.
        TriggerLog.out.println();
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String declaringClassName, String methodName, String methodSignature, Object returnValue) {
        TriggerLog.out.println("trigger method exit:");
        TriggerLog.out.println("  declaringClass " + declaringClassName);
        TriggerLog.out.println("  methodName " + methodName);
        TriggerLog.out.println("  methodSignature " + methodSignature);
        TriggerLog.out.println("  object " + object);
        TriggerLog.out.println("  return value " + returnValue);
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String declaringClassName, String methodName, String methodSignature, Throwable throwable) {
        TriggerLog.out.println("trigger method exception exit:");
        TriggerLog.out.println("  declaringClass " + declaringClassName);
        TriggerLog.out.println("  methodName " + methodName);
        TriggerLog.out.println("  methodSignature " + methodSignature);
        TriggerLog.out.println("  object " + object);
        TriggerLog.out.println("  throwable " + throwable);
    }

    /**
     * Returns null, so no interception methods are declared by the probe itself.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

}
