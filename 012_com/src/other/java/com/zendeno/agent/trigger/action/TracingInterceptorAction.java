/*
 * Interceptor action whose built-in interceptor prints a trace of intercepted methods to
 * Logger.out. It prints the entry with the target object and parameters, the normal exit with the
 * return value, and the exit by exception with the throwable. It skips class loading by handing
 * its nested implementation straight to the protected InterceptorAction constructor.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.BaseInterceptor;
import com.zendeno.agent.trigger.Logger;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.Arrays;

public class TracingInterceptorAction extends InterceptorAction {

    private static class TracingInterceptorImpl extends BaseInterceptor {

        public short getInterceptionMode() {
            return 1;
        }

        public void interceptionEnter(Object object, String declaringClass,
                String methodName, String methodSignature,
                Object[] parameters) {
            Logger.out.println("trigger method enter:");
            Logger.out.println("  declaringClass " + declaringClass);
            Logger.out.println("  methodName " + methodName);
            Logger.out.println("  methodSignature " + methodSignature);
            Logger.out.println("  object " + object);
            // Arrays.asList wraps the array so that the parameters print as a list of their values
            // instead of an array identity string.
            Logger.out.println("  parameters " + Arrays.asList(parameters));
            // Only the enter record ends with a blank separator line.
            Logger.out.println();
        }

        public void interceptionExit(Object object, String declaringClass,
                String methodName, String methodSignature, Object retval) {
            Logger.out.println("trigger method exit:");
            Logger.out.println("  declaringClass " + declaringClass);
            Logger.out.println("  methodName " + methodName);
            Logger.out.println("  methodSignature " + methodSignature);
            Logger.out.println("  object " + object);
            // String concatenation prints null as "null" and uses toString for other values.
            Logger.out.println("  return value " + retval);
        }

        public void interceptionExceptionExit(Object object,
                String declaringClass, String methodName,
                String methodSignature, Throwable e) {
            Logger.out.println("trigger method exception exit:");
            Logger.out.println("  declaringClass " + declaringClass);
            Logger.out.println("  methodName " + methodName);
            Logger.out.println("  methodSignature " + methodSignature);
            Logger.out.println("  object " + object);
            // Only the throwable's string form is printed, not its stack trace.
            Logger.out.println("  throwable " + e);
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }
        
    }

    /**
     * Each instance gets its own new TracingInterceptorImpl.
     */
    public TracingInterceptorAction() {
        super(new TracingInterceptorImpl());
    }
}
