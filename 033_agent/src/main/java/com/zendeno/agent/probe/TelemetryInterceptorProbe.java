/*
 * Runs configured scripts when methods are intercepted and when probe meta data or telemetry data
 * are requested. The constructor maps each configured MethodKey to a MethodGroup of three compiled
 * script names. On interception the per-thread key is filled in, and findTriggers finds the group
 * and loads its scripts with the class loader of the intercepted code, caching them per loader.
 * Each callback first checks that the context is recording, and each failure goes to
 * TriggerLog.writer instead of reaching the instrumented code.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.MethodKey;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.weak.SynchronizedIdentityMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * probe whose interceptions, meta data and telemetry data are handled by configured scripts
 */
public class TelemetryInterceptorProbe extends AbstractAnnotationProbe implements TelemetryProbe
{
    private String metaDataScriptName;
    private String telemetryScriptName;
    /**
     * Maps a class loader to a WeakReference of its MethodKey-to-TriggerScripts map, accessed
     * through a synchronized wrapper.
     */
    private Map loaderMaps = Collections.synchronizedMap(new SynchronizedIdentityMap());
    Script telemetryScript;
    /**
     * Set after the first load attempt, whether or not that attempt produced a script.
     */
    private boolean telemetryScriptLoaded = false;
    /**
     * Maps a MethodKey to its MethodGroup; filled only by the constructor, and read by
     * findTriggers and getMethodKeys.
     */
    private Map methodGroups = new HashMap();

    private boolean ignoreRecursiveCalls;
    private String probeName;
    private String description;

    /**
     * Per-thread MethodKey that every interception on that thread reuses.
     */
    private ThreadLocal threadTrigger = new MethodKeyLocal(this);


    public TelemetryInterceptorProbe(ConfigElement configElement) throws IOException
    {
        ignoreRecursiveCalls = configElement.getBoolean("ignoreRecursiveCalls", false);

        metaDataScriptName = ConfigUtil.getCompiledClassName(configElement, "metaDataScript");
        telemetryScriptName = ConfigUtil.getCompiledClassName(configElement, "telemetryDataScript");
        // The default description is not blank, so getMetaData includes it when the config sets
        // none.
        probeName = configElement.getString("name", "Unknown");
        description = configElement.getString("description", "[No description set]");
        final Vector vector = configElement.getChildren();
        for (int i = 0; i < vector.size(); i++)
        {
            final ConfigElement child = (ConfigElement) vector.get(i);
            // Children are matched by name ignoring case; children with other names are skipped.
            if (child.getName().equalsIgnoreCase("methodGroup"))
            {
                // Only class names are stored here; the scripts are loaded lazily in findTriggers.
                final MethodGroup methodGroup = new MethodGroup(
                        ConfigUtil.getCompiledClassName(child, "enterScript"),
                        ConfigUtil.getCompiledClassName(child, "exitScript"),
                        ConfigUtil.getCompiledClassName(child, "exceptionScript"));
                final ConfigElement methods = ConfigUtil.requireElement(child, "methods");
                final Vector methodKeys = methods.getChildren();
                for (int j = 0; j < methodKeys.size(); j++)
                {
                    // Each child of methods becomes a MethodKey. A key listed in two groups maps
                    // to the later group, since HashMap.put replaces the value.
                    final MethodKey methodKey = new MethodKey((ConfigElement) methodKeys.get(j));
                    methodGroups.put(methodKey, methodGroup);
                }
            }
        }
    }


    /**
     * the enter, exit and exception scripts loaded for one method group
     */
    static class TriggerScripts
    {
        /**
         * Any of the three may be null when the group names no script or loading failed; the
         * callbacks then skip that event.
         */
        Script enterScript;
        Script exitScript;
        Script exceptionScript;

        private TriggerScripts(Script enterScript, Script exitScript, Script exceptionScript)
        {
            this.enterScript = enterScript;
            this.exitScript = exitScript;
            this.exceptionScript = exceptionScript;
        }
    }


    public void interceptionEnter(InterceptorContext requestContext,
                                  Object o,
                                  Class aClass,
                                  String s, String s1,
                                  String s2, Object[] args)
    {
        try
        {
            // While the context is not recording nothing runs, not even the key update.
            if (!requestContext.isRecording()) return;

            MethodKey key = (MethodKey) threadTrigger.get();
            // s, s1 and s2 are the declaring class, method name and method descriptor, in the
            // order ProbeInvoker passes them.
            key.update(s, s1, s2);
            TriggerScripts scripts = findTriggers(o, aClass, key);
            if (scripts != null && scripts.enterScript != null)
            {
                // script arguments: context, intercepted object, then the method arguments
                final Object[] methodParameters = new Object[2 + (args != null ? args.length : 0)];
                methodParameters[0] = requestContext;
                methodParameters[1] = o;
                if (args != null)
                    System.arraycopy(args, 0, methodParameters, 2, args.length);
                scripts.enterScript.evaluate(methodParameters);
            }
        } catch (Throwable t)
        {
            // Catching Throwable keeps script and lookup failures out of the intercepted method.
            t.printStackTrace(TriggerLog.writer);
        }


    }


    public void interceptionExit(InterceptorContext requestContext,
                                 Object o,
                                 Class aClass,
                                 String s, String s1,
                                 String s2, Object retVal)
    {
        try
        {
            if (!requestContext.isRecording()) return;
            MethodKey key = (MethodKey) threadTrigger.get();
            key.update(s, s1, s2);
            TriggerScripts scripts = findTriggers(o, aClass, key);
            if (scripts != null && scripts.exitScript != null)
                scripts.exitScript.evaluate(new Object[]{requestContext, o, retVal});

        } catch (Throwable t)
        {
            t.printStackTrace(TriggerLog.writer);
        }
    }

    public void interceptionExceptionExit(InterceptorContext requestContext,
                                          Object o,
                                          Class aClass,
                                          String s, String s1, String s2, Throwable th) {
        try {
            if (!requestContext.isRecording()) return;
            MethodKey key = (MethodKey) threadTrigger.get();
            key.update(s, s1, s2);
            TriggerScripts scripts = findTriggers(o, aClass, key);
            if (scripts != null && scripts.exceptionScript != null) {
                // Exception scripts receive [context, o, th].
                scripts.exceptionScript.evaluate(new Object[]{requestContext, o, th});
            }
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.writer);
        }
    }

    public ProbeMetaData getMetaData()
    {
        try {
            if (metaDataScriptName == null) {
                return null;
            }
            // Resolved with the system class loader on every call and not cached; the script fills
            // in the ProbeMetaData created with the probe name.
            final Script script = loadScript(metaDataScriptName, ClassLoader.getSystemClassLoader());
            if (script == null) {
                return null;
            }
            final ProbeMetaData result = ProbeMetaData.create(probeName);
            if (description.trim().length() > 0) {
                result.description(description);
            }
            script.evaluate(new Object[] {result});
            return result;
        } catch (Throwable t)
        {
            t.printStackTrace(TriggerLog.writer);
            // Any failure in loading or evaluating returns null, the same result as having no meta
            // data script.
            return null;
        }
    }



    public void fillTelemetryData(ProbeContext requestContext, int[] telemetryData)
    {
        try
        {
            if (telemetryScriptName != null)
            {
                // Loaded once with the system class loader. Because the flag is set even when
                // loadScript returns null, a failed load is not retried.
                if (!telemetryScriptLoaded)
                {
                    telemetryScript = loadScript(telemetryScriptName, ClassLoader.getSystemClassLoader());
                    telemetryScriptLoaded = true;
                }
                if (telemetryScript != null)
                    telemetryScript.evaluate(new Object[]{requestContext, telemetryData});
            }
        } catch (Throwable t)
        {
            t.printStackTrace(TriggerLog.writer);
        }
    }

    public InterceptionMethod[] getInterceptionMethods()
    {
        // No interception methods are declared, so InterceptionAdapter.resolveInterceptionMethods
        // returns null for this probe.
        return null;
    }


    /**
     * Returns the cached or newly loaded scripts for key, or null when no method group lists the
     * key.
     */
    private TriggerScripts findTriggers(Object o, Class aClass, MethodKey key)
    {
        ClassLoader classloader = null;
        // The receiver's class loader comes first, then that of aClass when there is no receiver.
        // A null loader, as for bootstrap classes, falls back to the system loader.
        if (o != null)
        {
            classloader = o.getClass().getClassLoader();
        } else if (aClass != null)
        {
            classloader = aClass.getClassLoader();
        }

        if (classloader == null)
        {
            classloader = ClassLoader.getSystemClassLoader();
        }

        // loaded scripts are cached per class loader
        final Reference weakRef = (Reference) loaderMaps.get(classloader);
        Map map = null;
        if (weakRef != null)
        {
            map = (Map) weakRef.get();
        }
        // A first visit or a cleared reference gets a new map, so cached scripts can be dropped
        // and loaded again later.
        if (map == null)
        {
            map = new HashMap();
            loaderMaps.put(classloader, new WeakReference(map));
        }

        TriggerScripts scripts = (TriggerScripts) map.get(key);
        // Keys without a method group are not cached, so each such call repeats the methodGroups
        // lookup and returns null.
        if (scripts == null)
        {
            MethodGroup methodGroup = (MethodGroup) methodGroups.get(key);
            if (methodGroup != null)
            {
                // Loading with the loader found above lets script classes resolve against the
                // intercepted code.
                scripts = new TriggerScripts(
                        loadScript(methodGroup.enterScriptName, classloader),
                        loadScript(methodGroup.exitScriptName, classloader),
                        loadScript(methodGroup.exceptionScriptName, classloader));
                // Loads that failed are cached as null fields as well, so they are not retried
                // while this loader's map lives.
                map.put(key, scripts);
            }
        }
        return scripts;

    }

    private Script loadScript(String className, ClassLoader classloader)
    {
        // A missing or empty name means no script and no load attempt.
        if (className == null || className.length() == 0)
        {
            return null;
        }

        try
        {
            return TriggerManager.getAgentScript(className, classloader);
        } catch (Throwable t)
        {
            // A failure is logged and turned into null, so one bad script does not stop the other
            // scripts of the group.
            TriggerLog.writer.println("Could not load script " + className);
            t.printStackTrace(TriggerLog.writer);
            return null;
        }

    }

    /**
     * Compiled class names of one group's enter, exit and exception scripts, any of which may be
     * null.
     */
    static class MethodGroup
    {
        String enterScriptName;
        String exitScriptName;
        String exceptionScriptName;

        private MethodGroup(String enterScriptName, String exitScriptName, String exceptionScriptName)
        {
            this.enterScriptName = enterScriptName;
            this.exitScriptName = exitScriptName;
            this.exceptionScriptName = exceptionScriptName;
        }
    }


    public Collection getMethodKeys()
    {
        // Live key set of methodGroups, not a copy.
        return methodGroups.keySet();
    }

    public boolean isIgnoringRecursiveCalls()
    {
        // Read from the ignoreRecursiveCalls config flag, which defaults to false.
        return ignoreRecursiveCalls;
    }

}
