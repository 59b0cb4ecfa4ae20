/*
 * Reports blocking and thread events to the agent's thread-state tracking. Entering SWT
 * Display.sleep overrides the current thread's status and marks the thread as sleeping through
 * LockManager. A static method named sleep marks the sleep on entry and clears it on exit, while
 * start and single-String-argument calls on a Thread register its start or its name. Normal and
 * exceptional exits share handleExit.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

public class DisplaySleepProbe extends BaseProbe {
    public static final String displayClassName = "org/eclipse/swt/widgets/Display";

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
            new InterceptionMethod(displayClassName, "sleep", "()Z")
        };
    }

    public void interceptionEnter(InterceptorContext context, Object target, Class clazz,
                                  String clazzName, String methodName, String desc, Object[] args) {
        // The Display case wins even if the target is null.
        if (clazzName.equals(displayClassName)) {
            Agent.setOverrideThreadStatus(2);
            LockManager.handleSleep(Thread.currentThread(), true);
        } else if (target == null) {
            if (methodName.equals("sleep"))
                LockManager.handleSleep(Thread.currentThread(), true);
        } else {
            if (methodName.equals("start"))
                Agent.registerThreadStart(target);
            else if (args.length == 1 && (target instanceof Thread) && (args[0] instanceof String))
                Agent.setThreadName((Thread)target, (String)args[0]);
        }
    }

    public void interceptionExit(InterceptorContext context, Object target, Class clazz,
                                 String clazzName, String methodName, String desc, Object ret)
    {
        handleExit(target, clazzName, methodName);
    }

    private void handleExit(Object target, String clazzName, String methodName) {
        // For Display, exit only resets the status override; handleSleep is called on exit only
        // for the static sleep.
        if (clazzName.equals(displayClassName))
            Agent.resetOverrideThreadStatus();
        else if (target == null && methodName.equals("sleep"))
            LockManager.handleSleep(Thread.currentThread(), false);
    }

    public void interceptionExceptionExit(InterceptorContext context, Object target, Class clazz,
                                          String clazzName, String methodName, String desc, Throwable t)
    {
        handleExit(target, clazzName, methodName);
    }
}
