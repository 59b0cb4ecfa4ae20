package com.zendeno.agent;

import com.zendeno.agent.probe.structures.InterceptionMethod;

/**
 * Records Thread.sleep as a wait and single-String calls on a Thread as name changes.
 */
public class ThreadInterceptor extends BaseInterceptor
{
    public short getPriority()
    {
        return -6;
    }

    public InterceptionMethod[] getInterceptionMethods()
    {
        return null;
    }

    public void interceptionEnter(Object target, String className, String methodName, String constructorArguments,
            Object[] methodArguments)
    {
        // A null target is a static call; of these only "sleep" is tracked.
        if (target == null)
        {
            if (methodName.equals("sleep"))
            {
                // called from Thread.sleep - register the start of a wait
                LockManager.registerWait(Thread.currentThread(), null);
            }
        }
        else
        {
            if (methodArguments.length == 1 && target instanceof Thread && methodArguments[0] instanceof String)
            {
                // single String argument on a Thread - record it as the thread's name
                Agent.setThreadName((Thread) target, (String) methodArguments[0]);
            }
        }
    }

    public void interceptionExit(Object target, String className, String methodName, String constructorArguments,
            Object returnValue)
    {
        if (target == null)
        {
            if (methodName.equals("sleep"))
            {
                // called from Thread.sleep - register the end of a wait
                LockManager.registerWaited(Thread.currentThread(), null);
            }
        }
    }

    /**
     * Mirrors interceptionExit so that a sleep ending in an exception, such as an interrupt, still
     * closes the wait opened on entry.
     */
    public void interceptionExceptionExit(Object target, String className, String methodName,
            String constructorArguments, Throwable exception)
    {
        if (target == null)
        {
            if (methodName.equals("sleep"))
            {
                // called from Thread.sleep - register the end of a wait
                LockManager.registerWaited(Thread.currentThread(), null);
            }
        }
    }
}
