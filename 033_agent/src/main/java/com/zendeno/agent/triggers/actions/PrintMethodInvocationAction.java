/*
 * Logs intercepted method calls to the trigger log. The action passes a printing interceptor to
 * ProbeTrigger, which invokes it on method enter and on exit. Enter logs the class, method name,
 * signature, target object and parameters, and optionally a stack trace. Normal exit adds the
 * return value and exceptional exit adds the throwable.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractAnnotationProbe;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class PrintMethodInvocationAction extends ProbeTrigger {

    private static class MethodPrintingInterceptor extends AbstractAnnotationProbe {
        /**
         * Set once from the printStackTrace config flag, false by default.
         */
        private boolean printStackTrace;

        public MethodPrintingInterceptor(boolean printStackTrace) {
            this.printStackTrace = printStackTrace;
        }

        public void interceptionEnter(InterceptorContext context, Object object, Class caller, String declaringClass, String methodName, String signature, Object[] parameters) {
            TriggerLog.writer.println("trigger method enter:");
            TriggerLog.writer.println("  declaringClass " + declaringClass);
            TriggerLog.writer.println("  methodName " + methodName);
            TriggerLog.writer.println("  methodSignature " + signature);
            TriggerLog.writer.println("  object " + object);
            // Wrapping the array as a list prints its elements instead of the array's identity
            // string.
            TriggerLog.writer.println("  parameters " + Arrays.asList(parameters));
            if (printStackTrace) {
                TriggerLog.writer.println("  stack trace: ");
                StringWriter sw = new StringWriter();
                // The exception is never thrown; it is built only to capture the current stack, so
                // the trace starts inside this interceptor and the intercepted method's callers
                // follow below it.
                Exception e = new Exception("Stack trace");
                e.printStackTrace(new PrintWriter(sw, true));
                TriggerLog.writer.print(sw.toString());
            }
            // Only the enter record ends with a blank line; the exit records run straight into
            // whatever is printed next.
            TriggerLog.writer.println();
        }

        public void interceptionExit(InterceptorContext context, Object object, Class caller, String declaringClass, String methodName, String methodSignature, Object returnValue) {
            TriggerLog.writer.println("trigger method exit:");
            TriggerLog.writer.println("  declaringClass " + declaringClass);
            TriggerLog.writer.println("  methodName " + methodName);
            TriggerLog.writer.println("  methodSignature " + methodSignature);
            TriggerLog.writer.println("  object " + object);
            TriggerLog.writer.println("  return value " + returnValue);
        }

        public void interceptionExceptionExit(InterceptorContext context, Object object, Class caller, String declaringClass, String methodName, String methodSignature, Throwable t) {
            TriggerLog.writer.println("trigger method exception exit:");
            TriggerLog.writer.println("  declaringClass " + declaringClass);
            TriggerLog.writer.println("  methodName " + methodName);
            TriggerLog.writer.println("  methodSignature " + methodSignature);
            TriggerLog.writer.println("  object " + object);
            TriggerLog.writer.println("  throwable " + t);
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }
    }


    public PrintMethodInvocationAction(ConfigElement configElement) {
        super(new MethodPrintingInterceptor(configElement.getBoolean("printStackTrace", false)));
    }
}
