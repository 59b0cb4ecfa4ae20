/*
 * Runs compiled enter, exit and exception scripts around intercepted methods. The constructor
 * resolves each script's compiled class name from the config and hands all three to a
 * ScriptInterceptor, which the ProbeTrigger constructor registers with the agent. On each
 * interception the interceptor picks the class loader of the intercepted code and loads or reuses
 * that loader's set of scripts. It then evaluates the matching script with the receiver first in
 * its argument array.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractAnnotationProbe;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.ClassLoaderCache;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class ScriptTrigger extends ProbeTrigger {
    public ScriptTrigger(ConfigElement config) {
        super(new ScriptInterceptor(
                ConfigUtil.getCompiledClassName(config, ConfigUtil.ENTER_SCRIPT),
                ConfigUtil.getCompiledClassName(config, ConfigUtil.EXIT_SCRIPT),
                ConfigUtil.getCompiledClassName(config, ConfigUtil.EXCEPTION_SCRIPT)));
    }

    private static class ScriptInterceptor extends AbstractAnnotationProbe {
        /**
         * Keyed by the loader the scripts were loaded for; each value is a WeakReference to a
         * ScriptSet. A set cleared by the garbage collector is simply loaded again on the next
         * call.
         */
        private Map scriptCache = Collections.synchronizedMap(new ClassLoaderCache());
        /**
         * A null or empty name means no script for that event, which is what getCompiledClassName
         * returns for a missing or disabled element.
         */
        private String enterScriptName;
        private String exitScriptName;
        private String exceptionScriptName;

        public ScriptInterceptor(String enterScriptName, String exitScriptName, String exceptionScriptName) {
            this.enterScriptName = enterScriptName;
            this.exitScriptName = exitScriptName;
            this.exceptionScriptName = exceptionScriptName;
        }

        public void interceptionEnter(InterceptorContext context, Object _this, Class enhancedByClass,
                                      String enhancedClassName, String methodId, String methodSig, Object[] params) {
            try {
                ScriptSet scriptSet = getScriptSet(_this, enhancedByClass);
                if (scriptSet.enterScript != null) {
                    // The array holds the receiver first, then the parameters in order. Two
                    // parameters give length 3 as {_this, p0, p1}; null params give length 1.
                    // _this may be null, which getScriptSet allows for.
                    Object[] evaluateParams = new Object[1 + (params != null ? params.length : 0)];
                    evaluateParams[0] = _this;
                    if (params != null) {
                        System.arraycopy(params, 0, evaluateParams, 1, params.length);
                    }
                    scriptSet.enterScript.evaluate(evaluateParams);
                }
            } catch (Throwable t) {
                // Every failure, including one thrown by the script itself, is caught here and
                // printed to the trigger log, so it never reaches the intercepted method.
                t.printStackTrace(TriggerLog.writer);
            }
        }

        public void interceptionExit(InterceptorContext context, Object _this, Class enhancedByClass,
                                     String enhancedClassName, String methodId, String methodSig, Object result) {
            try {
                ScriptSet scriptSet = getScriptSet(_this, enhancedByClass);
                if (scriptSet.exitScript != null) {
                    // Exit scripts get a two-element array: the receiver and the method's result.
                    scriptSet.exitScript.evaluate(new Object[] { _this, result });
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.writer);
            }
        }

        public void interceptionExceptionExit(InterceptorContext context, Object _this, Class enhancedByClass,
                                              String enhancedClassName, String methodId, String methodSig,
                                              Throwable throwable) {
            try {
                ScriptSet scriptSet = getScriptSet(_this, enhancedByClass);
                if (scriptSet.exceptionScript != null) {
                    scriptSet.exceptionScript.evaluate(new Object[] { _this, throwable });
                }
            } catch (Throwable t) {
                t.printStackTrace(TriggerLog.writer);
            }
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }

        private ScriptSet getScriptSet(Object _this, Class enhancedByClass) {
            // The loader comes from the receiver's class, else from enhancedByClass, else the
            // system loader. The system loader also covers classes whose getClassLoader returns
            // null, as bootstrap classes do.
            ClassLoader instrLoader = null;
            if (_this != null) {
                instrLoader = _this.getClass().getClassLoader();
            } else if (enhancedByClass != null) {
                instrLoader = enhancedByClass.getClassLoader();
            }
            if (instrLoader == null) {
                instrLoader = ClassLoader.getSystemClassLoader();
            }
            ScriptSet scriptSet = null;
            Reference ref = (Reference)scriptCache.get(instrLoader);
            if (ref != null) {
                scriptSet = (ScriptSet)ref.get();
            }
            // Both a missing entry and a cleared reference lead here. All three scripts are then
            // loaded together and cached as one set for this loader.
            if (scriptSet == null) {
                scriptSet = new ScriptSet(
                        loadScript(enterScriptName, instrLoader),
                        loadScript(exitScriptName, instrLoader),
                        loadScript(exceptionScriptName, instrLoader));
                scriptCache.put(instrLoader, new WeakReference(scriptSet));
            }
            return scriptSet;
        }

        private Script loadScript(String scriptName, ClassLoader instrLoader) {
            if (scriptName == null || scriptName.length() == 0) return null;
            try {
                // Any throwable from loading is logged and turned into null, which disables only
                // that event's script for this loader. Because the set is cached, the load is not
                // retried until its reference is cleared.
                return TriggerManager.getAgentScript(scriptName, instrLoader);
            } catch (Throwable t) {
                TriggerLog.writer.println("Could not load script " + scriptName);
                t.printStackTrace(TriggerLog.writer);
                return null;
            }
        }

        /**
         * The three scripts loaded for one class loader; any of them may be null.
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
    }
}
