/*
 * Acts as an interceptor probe that writes each intercepted call's entry, normal exit and
 * exceptional exit to `TriggerLog.writer`. Each record gives the declaring class, method name and
 * signature, followed by the receiver and arguments on entry, the return value on exit, or the
 * throwable on exceptional exit. On entry it can also append the current call stack.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

class PrintMethodInvocationAction$Interceptor extends AbstractProbe {
    /**
     * Set once in the constructor; it only affects entry records.
     */
    private boolean printStackTrace;

    public PrintMethodInvocationAction$Interceptor(boolean printStackTrace) {
        this.printStackTrace = printStackTrace;
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class clazz, String declaringClassName, String methodName, String methodSignature, Object[] parameters) {
        TriggerLog.writer.println("trigger method enter:");
        TriggerLog.writer.println("  declaringClass " + declaringClassName);
        TriggerLog.writer.println("  methodName " + methodName);
        TriggerLog.writer.println("  methodSignature " + methodSignature);
        TriggerLog.writer.println("  object " + object);
        // `Arrays.asList` lets the argument array print as a readable list instead of an array
        // identity string.
        TriggerLog.writer.println("  parameters " + Arrays.asList(parameters));

        if (printStackTrace) {
            TriggerLog.writer.println("  stack trace: ");
            StringWriter sw = new StringWriter();
            // A new `Exception` captures the stack of the thread entering the intercepted method,
            // with this probe's own frames at the top. The `StringWriter` collects the trace so it
            // can be written to the trigger log in a single call.
            new Exception("Stack trace").printStackTrace(new PrintWriter(sw, true));
            // Uses `print` rather than `println` because `printStackTrace` already ends each frame
            // with a line separator.
            TriggerLog.writer.print(sw.toString());
        }
        // The blank line separates entry records from one another.
        TriggerLog.writer.println();
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Class clazz, String declaringClassName, String methodName, String methodSignature, Object returnValue) {
        TriggerLog.writer.println("trigger method exit:");
        TriggerLog.writer.println("  declaringClass " + declaringClassName);
        TriggerLog.writer.println("  methodName " + methodName);
        TriggerLog.writer.println("  methodSignature " + methodSignature);
        TriggerLog.writer.println("  return value " + returnValue);
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Class clazz, String declaringClassName, String methodName, String methodSignature, Throwable throwable) {
        TriggerLog.writer.println("trigger method exception exit:");
        TriggerLog.writer.println("  declaringClass " + declaringClassName);
        TriggerLog.writer.println("  methodName " + methodName);
        TriggerLog.writer.println("  methodSignature " + methodSignature);
        TriggerLog.writer.println("  throwable " + throwable);
    }

    public InterceptionDefinition[] getInterceptionMethods() {
        return null;
    }

}
