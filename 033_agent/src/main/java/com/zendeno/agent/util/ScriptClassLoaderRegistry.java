/*
 * Hands out one ScriptClassLoader per instrumented class loader and loads script classes through
 * it. Each loader is held only through a WeakReference keyed by that instrumented loader, so it is
 * rebuilt after collection. Every public method is synchronized, because a load reconfigures the
 * shared loader's source and then calls Class.forName.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.Agent;
import com.zendeno.agent.util.weak.SynchronizedIdentityMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ScriptClassLoaderRegistry {
    private SynchronizedIdentityMap loaderCache = new SynchronizedIdentityMap();
    private HashMap classCache = new HashMap();

    public synchronized Class loadScriptClass(String className, ClassLoader instrLoader) throws ClassNotFoundException {
        ScriptClassLoader scl = getLoader(instrLoader);
        String scriptPackage = Agent.class.getPackage().getName() + ".";
        // A plain name such as Foo is placed in the agent package, giving prefix
        // com.zendeno.agent.Foo. A qualified name such as a.b.Foo keeps its own package, giving
        // package a.b. and prefix a.b.Foo.
        String packagePrefix = scriptPackage + className;
        int dotIndex = className.lastIndexOf(".");
        if (dotIndex > -1) {
            scriptPackage = className.substring(0, dotIndex + 1);
            packagePrefix = className;
        }
        scl.setDirectorySource(Agent.getScriptDir(), scriptPackage, packagePrefix);
        // Class.forName asks the parent first and returns any class this loader already defined,
        // so findClass runs only for new script classes. The true flag runs static initializers.
        return Class.forName(packagePrefix, true, scl);
    }

    public synchronized Class loadClassFromMap(String className, Map classMap, ClassLoader instrLoader) throws ClassNotFoundException {
        ScriptClassLoader scl = getLoader(instrLoader);
        // The class name itself serves as the prefix, so only that class and names starting with
        // it are defined from the map.
        scl.setMapSource(classMap, className);
        return Class.forName(className, true, scl);
    }

    private ScriptClassLoader getLoader(ClassLoader instrLoader) {
        ScriptClassLoader scriptLoader = null;
        Reference ref = (Reference)loaderCache.get(instrLoader);
        if (ref != null) {
            scriptLoader = (ScriptClassLoader)ref.get();
        }
        if (scriptLoader == null) {
            scriptLoader = new ScriptClassLoader(instrLoader, this);
            loaderCache.put(instrLoader, new WeakReference(scriptLoader));
        }
        return scriptLoader;
    }

    /**
     * Drops the loaders and the classes they defined, so the next load defines the classes again
     * from the current sources.
     */
    public synchronized void clearCache() {
        loaderCache.clear();
        classCache.clear();
    }

    HashMap getClassCache() {
        return classCache;
    }
}
