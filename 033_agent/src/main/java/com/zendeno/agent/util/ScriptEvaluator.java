/*
 * Holds the process-wide set of compiled script classes and runs the main one against objects.
 * addScript collects class bytes by name, and findScript builds and caches a Script instance for
 * the class loader of each evaluated object through ScriptClassLoaderRegistry. The cache holds the
 * instance weakly, so it is rebuilt after collection. evaluateBoolean and evaluateString pass the
 * object as the only argument and cast the result.
 */
package com.zendeno.agent.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ScriptEvaluator {
    private static ScriptEvaluator instance = new ScriptEvaluator();

    /**
     * Maps a class loader to a WeakReference to the Script built for it, and is emptied whenever
     * the scripts are replaced.
     */
    private Map classLoaderScripts = new com.zendeno.agent.util.weak.SynchronizedIdentityMap();
    private Map scriptSources = new HashMap();
    private String mainScriptName;
    /**
     * One-element argument array reused by every evaluation.
     */
    private Object[] scriptArgs = new Object[1];
    private ScriptClassLoaderRegistry scriptLoader = new ScriptClassLoaderRegistry();

    public static ScriptEvaluator getInstance() {
        return instance;
    }

    private ScriptEvaluator() {}

    public void addScript(boolean removeOldScripts, String scriptName, byte[] bytecode) {
        // Replacing scripts drops every cached instance and starts a fresh registry, so the next
        // evaluation loads the new classes; the name passed here becomes the class that is
        // instantiated.
        if (removeOldScripts) {
            classLoaderScripts.clear();
            scriptSources.clear();
            mainScriptName = scriptName;
            scriptLoader = new ScriptClassLoaderRegistry();
        }
        scriptSources.put(scriptName, bytecode);
    }

    public boolean evaluateBoolean(Object object) throws Throwable {
        if (object == null) return false;
        Script script = findScript(object);
        if (script != null) {
            scriptArgs[0] = object;
            // A null result fails on unboxing and a non-Boolean result fails on the cast.
            return (Boolean) script.evaluate(scriptArgs);
        }
        return false;
    }

    private Script findScript(Object object) throws Throwable {
        ClassLoader loader;
        Reference ref;
        Script script;

        loader = object.getClass().getClassLoader();
        // Classes loaded by the bootstrap loader report a null loader, so the system loader is
        // used for them.
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        ref = (Reference) classLoaderScripts.get(loader);
        if (ref != null) {
            script = (Script) ref.get();
        } else {
            script = null;
        }
        // Also true when the garbage collector has cleared the weak reference.
        if (script == null) {
            script = createScript(loader);
            classLoaderScripts.put(loader, new WeakReference(script));
        }
        return script;
    }

    private Script createScript(ClassLoader loader) throws Throwable {
        // newInstance needs an accessible no-argument constructor, and the class must implement
        // Script or the cast fails.
        return (Script) scriptLoader.loadClassFromMap(mainScriptName, scriptSources, loader).newInstance();
    }

    public String evaluateString(Object object) throws Throwable {
        if (object == null) return null;
        Script script = findScript(object);
        if (script != null) {
            scriptArgs[0] = object;
            return (String) script.evaluate(scriptArgs);
        }
        return null;
    }

}
