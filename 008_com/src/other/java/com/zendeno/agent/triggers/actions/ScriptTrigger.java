/*
 * Runs user scripts around intercepted method calls. The probe looks up the caller's class loader
 * and loads the enter, exit and exception scripts through TriggerManager for that loader. The
 * scripts are cached per loader, so a class loader only gets its scripts once while they stay
 * reachable. Each callback passes the target object plus the arguments, return value or throwable
 * to the matching script, and logs any failure to TriggerLog.log.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.triggers.config.Settings;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.FileUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.weak.SynchronizedIdentityMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

/**
 * A trigger action that invokes scripts on method enter, exit and exception exit.
 */
public class ScriptTrigger extends ItemContext {

    private static class ScriptInterceptor extends BaseProbe {
        private String enterScriptName;
        private String exitScriptName;
        private String exceptionScriptName;

        /**
         * Keys are class loaders, held weakly and compared by identity; values are WeakReferences
         * to ScriptSet, so both a discarded loader and an unused script set can be collected and
         * the set rebuilt later.
         */
        private Map scriptCache = Collections.synchronizedMap(new SynchronizedIdentityMap());

        /**
         * The three scripts loaded for one class loader; any field is null when its name was empty
         * or loading failed.
         */
        private static class ScriptSet {
            Script enterScript;
            Script exitScript;
            Script exceptionScript;

            private ScriptSet(Script enterScript, Script exitScript, Script exceptionScript) {
                this.enterScript = enterScript;
                this.exitScript = exitScript;
                this.exceptionScript = exceptionScript;
            }
        }

        public ScriptInterceptor(String enterScriptName, String exitScriptName, String exceptionScriptName) {
            this.enterScriptName = enterScriptName;
            this.exitScriptName = exitScriptName;
            this.exceptionScriptName = exceptionScriptName;
        }

        public void interceptionEnter(InterceptorContext interceptorContext,
                                      Object object,
                                      Class javaClass,
                                      String declaringClass,
                                      String name,
                                      String signature,
                                      Object[] arguments) {
            try {
                ScriptSet scriptSet = scriptsFor(object, javaClass);
                if (scriptSet.enterScript != null) {
                    // Slot 0 holds the target object and the method arguments follow it, e.g. two
                    // arguments give [object, a0, a1]; with null arguments the array is just
                    // [object].
                    Object[] paramArray = new Object[1 + (arguments != null ? arguments.length : 0)];
                    paramArray[0] = object;
                    if (arguments != null) {
                        System.arraycopy(arguments, 0, paramArray, 1, arguments.length);
                    }
                    scriptSet.enterScript.evaluate(paramArray);
                }
            } catch (Throwable t) {
                // Anything thrown while loading or running a script is printed here instead of
                // leaving the probe callback.
                t.printStackTrace(TriggerLog.log);
            }
        }

        public void interceptionExit(InterceptorContext interceptorContext,
                                      Object object,
                                      Class javaClass,
                                      String declaringClass,
                                      String name,
                                      String signature,
                                      Object returnValue) {
            try {
                ScriptSet scriptSet = scriptsFor(object, javaClass);
                if (scriptSet.exitScript != null) {
                    // The exit script gets [object, returnValue].
                    scriptSet.exitScript.evaluate(new Object[] { object, returnValue });
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.log);
            }
        }

        public void interceptionExceptionExit(InterceptorContext interceptorContext,
                                               Object object,
                                               Class javaClass,
                                               String declaringClass,
                                               String name,
                                               String signature,
                                               Throwable throwable) {
            try {
                ScriptSet scriptSet = scriptsFor(object, javaClass);
                if (scriptSet.exceptionScript != null) {
                    // The exception script gets [object, throwable].
                    scriptSet.exceptionScript.evaluate(new Object[] { object, throwable });
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.log);
            }
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }

        /**
         * Chooses the loader from the target object's runtime class, or from javaClass when there
         * is no target object, as for a static method. It returns the cached set if its weak
         * reference is still live, and otherwise loads all three scripts again.
         */
        private ScriptSet scriptsFor(Object object, Class javaClass) {
            ClassLoader classLoader = null;
            if (object != null) {
                classLoader = object.getClass().getClassLoader();
            } else if (javaClass != null) {
                classLoader = javaClass.getClassLoader();
            }
            // getClassLoader returns null for classes on the bootstrap loader, so the system
            // loader stands in as the cache key.
            if (classLoader == null) {
                classLoader = ClassLoader.getSystemClassLoader();
            }
            ScriptSet scriptSet = null;
            // The entry can exist with a cleared reference, in which case scriptSet stays null and
            // the set is rebuilt.
            Reference ref = (Reference) scriptCache.get(classLoader);
            if (ref != null) {
                scriptSet = (ScriptSet) ref.get();
            }
            if (scriptSet == null) {
                scriptSet = new ScriptSet(loadScript(enterScriptName, classLoader),
                        loadScript(exitScriptName, classLoader),
                        loadScript(exceptionScriptName, classLoader));

                // A failed or empty script is stored as null in the set, so it is not tried again
                // while this set is still reachable.
                scriptCache.put(classLoader, new WeakReference(scriptSet));
            }
            return scriptSet;
        }

        private Script loadScript(String scriptName, ClassLoader classLoader) {
            // An empty or missing name means no script for that event, and the callbacks skip it.
            if (scriptName == null || scriptName.length() == 0) {
                return null;
            }
            try {
                return TriggerManager.getAgentScript(scriptName, classLoader);
            } catch (Throwable t) {
                // Returning null keeps the other two scripts of the set usable.
                TriggerLog.log.println("Could not load script " + scriptName);
                t.printStackTrace(TriggerLog.log);
                return null;
            }
        }
    }

    /**
     * The three setting values become the script names, one per interception event.
     */
    public ScriptTrigger(Settings settings) {
        super(new ScriptInterceptor(FileUtil.getSettingValue(settings, "enterScript"),
                                    FileUtil.getSettingValue(settings, "exitScript"),
                                    FileUtil.getSettingValue(settings, "exceptionScript")));
    }
}
