/*
 * Runs compiled enter, exit and exception scripts around an intercepted method. The three class
 * names come from the action element at construction. The scripts themselves are loaded lazily,
 * once per class loader of the intercepted class, and cached through weak references so that they
 * can be reloaded after collection. Each callback looks up the cached set, calls the matching
 * script if it loaded, and logs any throwable to the trigger log instead of passing it to the
 * intercepted code.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.scripts.InterceptorActionEnterScript;
import com.zendeno.agent.scripts.InterceptorActionExceptionScript;
import com.zendeno.agent.scripts.InterceptorActionExitScript;
import com.zendeno.agent.triggers.TriggerActionChain;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.CacheMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class RunInterceptorScriptAction extends InvokeInterceptorAction {
    public RunInterceptorScriptAction(XMLElement action)
    {
        super(new Target(ConfigElements.getCompiledClassName(action, "enterScript"),
                ConfigElements.getCompiledClassName(action, "exitScript"),
                ConfigElements.getCompiledClassName(action, "exceptionScript")));
    }

    /**
     * Chain target shared by all methods this action intercepts; it holds only class names and the
     * per-loader cache.
     */
    private static class Target implements TriggerActionChain.ActionChainTarget {
        private String classNameEnter;
        private String classNameExit;
        private String classNameException;
        /**
         * Keyed by class loader so that each loader gets script instances loaded through it. The
         * map is wrapped in a synchronized view so concurrent callbacks can read and fill it, and
         * the values are weak references.
         */
        private Map<ClassLoader, WeakReference<Scripts>> classLoaderToScripts = Collections.synchronizedMap(new CacheMap<ClassLoader, WeakReference<Scripts>>());

        public Target(String classNameEnter, String classNameExit, String classNameException) {
            this.classNameEnter = classNameEnter;
            this.classNameExit = classNameExit;
            this.classNameException = classNameException;
        }

        public void methodEnter(Class clazz, MethodIdentifier methodId, Object thisObject, Object[] args) {
            try {
                Scripts scripts = getScripts(clazz);
                if (scripts.enterScript != null) {
                    scripts.enterScript.handleEnter(GlobalScriptContext.getInstance(), thisObject, args);
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.writer);
            }
        }

        public void methodExit(Class clazz, MethodIdentifier methodId, Object retVal) {
            try {
                Scripts scripts = getScripts(clazz);
                if (scripts.exitScript != null) {
                    scripts.exitScript.handleExit(GlobalScriptContext.getInstance(), retVal);
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.writer);
            }
        }

        public void methodException(Class clazz, MethodIdentifier methodId, Throwable throwable) {
            try {
                Scripts scripts = getScripts(clazz);
                if (scripts.exceptionScript != null) {
                    scripts.exceptionScript.handleException(GlobalScriptContext.getInstance(), throwable);
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.writer);
            }
        }

        /**
         * Uses the loader of the intercepted class. It falls back to the system loader when the
         * class is null or getClassLoader returns null, as for bootstrap classes, and then returns
         * the cached set or loads a new one.
         */
        private Scripts getScripts(Class clazz) {
            ClassLoader loader = null;
            if (clazz != null) {
                loader = clazz.getClassLoader();
            }
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }

            Scripts scripts = null;
            Reference ref = classLoaderToScripts.get(loader);
            if (ref != null) {
                // The referent may already be cleared, which gives null here.
                scripts = (Scripts) ref.get();
            }
            // A miss, or a set that was already collected, loads all three scripts again and
            // stores a fresh weak reference.
            if (scripts == null) {
                scripts = new Scripts((InterceptorActionEnterScript) loadScript(classNameEnter, loader),
                        (InterceptorActionExitScript) loadScript(classNameExit, loader),
                        (InterceptorActionExceptionScript) loadScript(classNameException, loader));
                classLoaderToScripts.put(loader, new WeakReference<Scripts>(scripts));
            }
            return scripts;
        }

        /**
         * An absent or empty class name means there is no script for that phase and yields null. A
         * load failure is logged and also yields null, so the callback skips that phase.
         */
        private Script loadScript(String className, ClassLoader loader) {
            if (className == null || className.length() == 0) {
                return null;
            }
            try {
                return SessionLoader.newScript(className, loader);
            } catch (Throwable t) {
                TriggerLog.writer.println("Could not load script " + className);
                t.printStackTrace(TriggerLog.writer);
                return null;
            }
        }

        /**
         * Holder for the three loaded instances, any of which may be null.
         */
        private static class Scripts {
            InterceptorActionEnterScript enterScript;
            InterceptorActionExitScript exitScript;
            InterceptorActionExceptionScript exceptionScript;

            private Scripts(InterceptorActionEnterScript enterScript, InterceptorActionExitScript exitScript, InterceptorActionExceptionScript exceptionScript) {
                this.enterScript = enterScript;
                this.exitScript = exitScript;
                this.exceptionScript = exceptionScript;
            }
        }
    }
}
