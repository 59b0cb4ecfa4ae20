/*
 * Logs each intercepted method's enter, exit and exception events to the trigger output. Every
 * entry shows the method's class, name and signature; enter entries also show the receiver, the
 * arguments and, optionally, a stack trace.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.triggers.TriggerActionChain;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class PrintMethodInvocationAction extends InvokeInterceptorAction
{
    public PrintMethodInvocationAction(XMLElement action)
    {
        // printStackTrace defaults to false when the attribute is absent.
        super(new Target(action.getBooleanAttribute("printStackTrace", false)));
    }

    private static class Target implements TriggerActionChain.ActionChainTarget {
        private boolean printStackTrace;

        public Target(boolean printStackTrace) {
            this.printStackTrace = printStackTrace;
        }

        public void methodEnter(Class clazz, MethodIdentifier methodId, Object thisObject, Object[] args) {
            TriggerLog.out.println("trigger method enter:");
            printMethod(methodId);
            TriggerLog.out.println("  object " + thisObject);
            // Null args print as []; otherwise the list's toString shows each argument.
            TriggerLog.out.println("  parameters " + (args != null ? Arrays.asList(args) : "[]"));
            if (printStackTrace) {
                TriggerLog.out.println("  stack trace: ");
                StringWriter wr = new StringWriter();
                // The trace of a fresh exception shows the current call stack, starting with this
                // method's own frame.
                new Exception("Stack trace").printStackTrace(new PrintWriter(wr, true));
                TriggerLog.out.print(wr.toString());
            }
            // A blank line separates enter entries; exit and exception entries end without one.
            TriggerLog.out.println();
        }

        public void methodExit(Class clazz, MethodIdentifier methodId, Object retVal) {
            TriggerLog.out.println("trigger method exit:");
            printMethod(methodId);
            TriggerLog.out.println("  return value " + retVal);
        }

        public void methodException(Class clazz, MethodIdentifier methodId, Throwable throwable) {
            TriggerLog.out.println("trigger method exception exit:");
            printMethod(methodId);
            TriggerLog.out.println("  throwable " + throwable);
        }

        private void printMethod(MethodIdentifier methodId) {
            // Class names come with slashes and are printed with dots; for example,
            // java/lang/String becomes java.lang.String.
            TriggerLog.out.println("  declaringClass " + methodId.getClassName().replace('/', '.'));
            TriggerLog.out.println("  methodName " + methodId.getMethodName());
            TriggerLog.out.println("  methodSignature " + methodId.getSignature());
        }
    }
}
