/*
 * Writes a text record of each intercepted call to TriggerLog.log. On enter it prints the
 * declaring class, method name, signature, target object and arguments, followed by a blank line.
 * When the printStackTrace setting is true, the enter record also carries the current call stack.
 * Exit records show the return value and exception exit records show the throwable, both without a
 * stack trace or a blank line.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.triggers.config.Settings;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * A trigger action that prints method invocations, optionally with a stack trace.
 */
public class StackTraceTrigger extends ItemContext {

    private static class TracingInterceptor extends BaseProbe {
        private boolean stackTraceEnabled;


        /**
         * The flag is read once from the settings and only affects the enter record.
         */
        public TracingInterceptor(boolean stackTraceEnabled) {
            this.stackTraceEnabled = stackTraceEnabled;
        }

        public void interceptionEnter(InterceptorContext interceptorContext,
                                      Object object,
                                      Class javaClass,
                                      String declaringClass,
                                      String name,
                                      String signature,
                                      Object[] arguments) {
            TriggerLog.log.println("trigger method enter:");
            TriggerLog.log.println("  declaringClass " + declaringClass);
            TriggerLog.log.println("  methodName " + name);
            TriggerLog.log.println("  methodSignature " + signature);
            TriggerLog.log.println("  object " + object);
            // Arrays.asList gives the arguments a readable list form, e.g. [a, 1] instead of an
            // array identity string.
            TriggerLog.log.println("  parameters " + Arrays.asList(arguments));
            if (stackTraceEnabled) {
                TriggerLog.log.println("  stack trace: ");
                // The Exception is never thrown; creating it captures the current stack, which
                // includes this probe's own frames above the intercepted method. Writing it to a
                // StringWriter first lets the whole trace reach the log in a single print call.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw, true);
                new Exception("Stack trace").printStackTrace(pw);
                TriggerLog.log.print(sw.toString());
            }
            // The blank line separates enter records, which can span many lines when a stack trace
            // is included.
            TriggerLog.log.println();
        }

        public void interceptionExit(InterceptorContext interceptorContext,
                                      Object object,
                                      Class javaClass,
                                      String declaringClass,
                                      String name,
                                      String signature,
                                      Object returnValue) {
            // Exit records print only the call details and the return value.
            TriggerLog.log.println("trigger method exit:");
            TriggerLog.log.println("  declaringClass " + declaringClass);
            TriggerLog.log.println("  methodName " + name);
            TriggerLog.log.println("  methodSignature " + signature);
            TriggerLog.log.println("  object " + object);
            TriggerLog.log.println("  return value " + returnValue);
        }

        public void interceptionExceptionExit(InterceptorContext interceptorContext,
                                               Object object,
                                               Class javaClass,
                                               String declaringClass,
                                               String name,
                                               String signature,
                                               Throwable throwable) {
            // Exception exit records show the throwable through its toString, not its stack trace.
            TriggerLog.log.println("trigger method exception exit:");
            TriggerLog.log.println("  declaringClass " + declaringClass);
            TriggerLog.log.println("  methodName " + name);
            TriggerLog.log.println("  methodSignature " + signature);
            TriggerLog.log.println("  object " + object);
            TriggerLog.log.println("  throwable " + throwable);
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }
    }

    public StackTraceTrigger(Settings settings) {
        // Stack traces are off unless the printStackTrace setting is true.
        super(new TracingInterceptor(settings.getBoolean("printStackTrace", false)));
    }
}
