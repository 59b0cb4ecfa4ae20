/*
 * Acts as an interceptor probe that runs up to three script classes, one each for method entry,
 * normal exit and exceptional exit. Scripts are loaded through the class loader of the intercepted
 * object, or of the class when there is no object. The loaded set is cached per loader in a
 * synchronized `LoaderCache` that holds it through a weak reference, so a collected set is loaded
 * again on next use. Every load or evaluation failure is printed to `TriggerLog.out` and goes no
 * further, so a failing script never disturbs the intercepted method.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.LoaderCache;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

class RunInterceptorScriptAction$Interceptor extends AbstractProbe {
    private Map classLoaderToScripts;
    private String classNameEnter;
    /**
     * A null or empty class name means no script runs for that event.
     */
    private String classNameExit;
    private String classNameException;

    public RunInterceptorScriptAction$Interceptor(String classNameEnter, String classNameExit, String classNameException) {
        // The map is synchronized because intercepted methods can run on any thread.
        classLoaderToScripts = Collections.synchronizedMap(new LoaderCache());
        this.classNameEnter = classNameEnter;
        this.classNameExit = classNameExit;
        this.classNameException = classNameException;
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object object, Class clazz, String declaringClassName, String methodName, String methodSignature, Object[] parameters) {
        try {
            RunInterceptorScriptAction$Interceptor$Scripts scripts = getScripts(object, clazz);
        
            if (scripts.enterScript != null) {
                // The first slot holds the receiver and the call arguments follow it. For example,
                // two arguments give an array of length 3, and a null `parameters` array gives
                // length 1.
                Object[] evalParams = new Object[1 + ((parameters != null) ? parameters.length : 0)];
                evalParams[0] = object;
                if (parameters != null) {
                    System.arraycopy(parameters, 0, evalParams, 1, parameters.length);
                }
                scripts.enterScript.evaluate(evalParams);                
            }
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String declaringClassName, String methodName, String methodSignature, Object returnValue) {
        try {
            RunInterceptorScriptAction$Interceptor$Scripts scripts = getScripts(object, clazz);
            if (scripts.exitScript != null) {
                // The exit script receives `{receiver, return value}`.
                scripts.exitScript.evaluate(new Object[]{object, returnValue});
            }
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object object, Class clazz, String declaringClassName, String methodName, String methodSignature, Throwable throwable) {
        try {
            RunInterceptorScriptAction$Interceptor$Scripts scripts = getScripts(object, clazz);
            if (scripts.exceptionScript != null) {
                // The exception script receives `{receiver, throwable}`.
                scripts.exceptionScript.evaluate(new Object[]{object, throwable});
            }
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    private RunInterceptorScriptAction$Interceptor$Scripts getScripts(Object object, Class clazz) {
        ClassLoader classLoader = null;
        // The object's runtime class is preferred over `clazz`, so scripts load through the loader
        // of the actual instance.
        if (object != null) {
            classLoader = object.getClass().getClassLoader();
        } else if (clazz != null) {
            classLoader = clazz.getClassLoader();
        }
        // A null loader, which stands for the bootstrap loader, is replaced by the system class
        // loader so it can serve as the cache key and load scripts.
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }

        Reference scriptsRef = (Reference) classLoaderToScripts.get(classLoader);
        RunInterceptorScriptAction$Interceptor$Scripts scripts = null;
        if (scriptsRef != null) {
            scripts = (RunInterceptorScriptAction$Interceptor$Scripts) scriptsRef.get();
        }
        // Reached either on the first call for a loader or after the weakly held set has been
        // collected; either way all three scripts are loaded again.
        if (scripts == null) {
            scripts = new RunInterceptorScriptAction$Interceptor$Scripts(loadScript(classNameEnter, classLoader),
                    loadScript(classNameExit, classLoader), loadScript(classNameException, classLoader));
            classLoaderToScripts.put(classLoader, new WeakReference(scripts));
        }
        return scripts;
    }

    private Script loadScript(String className, ClassLoader classLoader) {
        // Returns null without trying to load when no name is configured; a failed load also
        // returns null after being logged, so the matching event is skipped.
        if (className != null && className.length() != 0) {
            try {
                return TriggerManager.getAgentScript(className, classLoader);
            } catch (Throwable t) {
                TriggerLog.out.println("Could not load script " + className);
                t.printStackTrace(TriggerLog.out);
                return null;
            }
        }
        return null;
    }

}
