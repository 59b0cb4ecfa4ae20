/*
 * Runs user script classes around intercepted methods: the enter, exit and exception script class
 * names come from the XML, and the target calls the matching script on each interception event.
 * Scripts are loaded lazily per class loader of the instrumented class, so each loader gets its
 * own instances. They are cached behind weak references, so they can be collected and loaded again
 * later. Failures while loading or running a script are printed to the trigger log and do not
 * reach the instrumented method.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ScriptContextProvider;
import com.zendeno.agent.config.MethodSpec;
import com.zendeno.agent.config.ScriptLoader;
import com.zendeno.agent.config.XmlAttributeLookup;
import com.zendeno.agent.scripts.InterceptorActionEnterScript;
import com.zendeno.agent.scripts.InterceptorActionExceptionScript;
import com.zendeno.agent.scripts.InterceptorActionExitScript;
import com.zendeno.agent.triggers.TriggerActionChain;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collections.ConcurrentCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class RunInterceptorScriptAction extends InvokeInterceptorAction {
  public RunInterceptorScriptAction(XMLElement xml) {
    super(
        new Target(
            XmlAttributeLookup.getText(xml, "enterScript"),
            XmlAttributeLookup.getText(xml, "exitScript"),
            XmlAttributeLookup.getText(xml, "exceptionScript")));
  }

  private static class Target implements TriggerActionChain.ActionChainTarget {
    private String classNameEnter;
    private String classNameExit;
    private String classNameException;
    /**
     * Keyed by class loader. The values are weak, so a Scripts set lives only while something else
     * holds it and is rebuilt on the next lookup after it is cleared.
     */
    private Map<ClassLoader, WeakReference<Scripts>> classLoaderToScripts =
        Collections.synchronizedMap(new ConcurrentCache<>());

    public Target(String classNameEnter, String classNameExit, String classNameException) {
      this.classNameEnter = classNameEnter;
      this.classNameExit = classNameExit;
      this.classNameException = classNameException;
    }

    public void methodEnter(Class instrumentedClass, MethodSpec ms, Object instance, Object[] args) {
      try {
        Scripts scripts = getScripts(instrumentedClass);
        // A script name left empty yields a null handler, and the event is skipped.
        if (scripts.enterScript != null) {
          scripts.enterScript.handleEnter(ScriptContextProvider.current(), instance, args);
        }
      } catch (Throwable t) {
        t.printStackTrace(TriggerLog.out);
      }
    }

    public void methodExit(Class instrumentedClass, MethodSpec ms, Object returnValue) {
      try {
        Scripts scripts = getScripts(instrumentedClass);
        if (scripts.exitScript != null) {
          scripts.exitScript.handleExit(ScriptContextProvider.current(), returnValue);
        }
      } catch (Throwable t) {
        t.printStackTrace(TriggerLog.out);
      }
    }

    public void methodException(Class instrumentedClass, MethodSpec ms, Throwable t) {
      try {
        Scripts scripts = getScripts(instrumentedClass);
        if (scripts.exceptionScript != null) {
          scripts.exceptionScript.handleException(ScriptContextProvider.current(), t);
        }
      } catch (Throwable t2) {
        t2.printStackTrace(TriggerLog.out);
      }
    }

    private Scripts getScripts(Class instrumentedClass) {
      ClassLoader cl = null;
      if (instrumentedClass != null) {
        cl = instrumentedClass.getClassLoader();
      }
      // A null class, or a class whose getClassLoader returns null for the bootstrap loader, maps
      // to the system class loader, so both share one cache entry.
      if (cl == null) {
        cl = ClassLoader.getSystemClassLoader();
      }

      Scripts scripts = null;
      Reference<Scripts> ref = classLoaderToScripts.get(cl);
      if (ref != null) {
        scripts = ref.get();
      }
      // A miss happens on the first call for a loader and again after the weak reference has been
      // cleared; then all three scripts are loaded anew.
      if (scripts == null) {
        InterceptorActionEnterScript enterScript =
            (InterceptorActionEnterScript) loadScript(classNameEnter, cl);
        InterceptorActionExitScript exitScript =
            (InterceptorActionExitScript) loadScript(classNameExit, cl);
        InterceptorActionExceptionScript exceptionScript =
            (InterceptorActionExceptionScript) loadScript(classNameException, cl);
        scripts = new Scripts(enterScript, exitScript, exceptionScript);
        // A Scripts set holding nulls from failed loads is cached too, so a failed load is retried
        // only after the entry has been collected.
        classLoaderToScripts.put(cl, new WeakReference<>(scripts));
      }
      return scripts;
    }

    private Script loadScript(String className, ClassLoader cl) {
      // A null or empty name means no script for that event, and no load is attempted.
      if (className == null || className.length() == 0) {
        return null;
      }
      try {
        return ScriptLoader.load(className, cl);
      } catch (Throwable t) {
        TriggerLog.out.println("Could not load script " + className);
        t.printStackTrace(TriggerLog.out);
        return null;
      }
    }

    /**
     * Holds the three handlers loaded for one class loader; any of them may be null.
     */
    private static class Scripts {
      InterceptorActionEnterScript enterScript;
      InterceptorActionExitScript exitScript;
      InterceptorActionExceptionScript exceptionScript;

      private Scripts(
          InterceptorActionEnterScript enterScript,
          InterceptorActionExitScript exitScript,
          InterceptorActionExceptionScript exceptionScript) {
        this.enterScript = enterScript;
        this.exitScript = exitScript;
        this.exceptionScript = exceptionScript;
      }
    }
  }
}
