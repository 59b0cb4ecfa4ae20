/*
 * Loads classes through one cached TreeView loader per parent class loader, after asking that
 * loader to define them from the agent script directory or from a supplied class map. Loaders are
 * held by weak reference, both load methods synchronize on this cache, and getClasses returns its
 * single shared map.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.Agent;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ClassLoaderCache {

	private com.zendeno.agent.util.collections.ClassLoaderCache loaderCache = new com.zendeno.agent.util.collections.ClassLoaderCache();
	private Map loadedClasses = new HashMap();

	public synchronized Class loadClass(String className, ClassLoader parent) throws ClassNotFoundException {
		TreeView loader = getLoader(parent);
		String packageName = Agent.class.getPackage().getName() + ".";
		String realClassName = packageName + className;
		// A name without a dot goes into Agent's package, so "Foo" becomes com.zendeno.agent.Foo,
		// while "x.y.Bar" keeps its own package prefix "x.y.".
		int idx = className.lastIndexOf(".");
		if(idx > -1) {
			packageName = className.substring(0, idx + 1);
			realClassName = className;
		}
		loader.defineFromScriptDir(Agent.getScriptDir(), packageName, realClassName);
		return Class.forName(realClassName, true, loader);
	}

	public synchronized Class loadClass(String className, Map classMap, ClassLoader parent) throws ClassNotFoundException {
		TreeView loader = getLoader(parent);
		loader.defineFromMap(classMap, className);
		return Class.forName(className, true, loader);
	}

	private TreeView getLoader(ClassLoader parent) {
		Reference ref = (Reference) loaderCache.get(parent);
		TreeView loader = null;
		if(ref != null)
			loader = (TreeView) ref.get();
		// A loader is created when none is cached or when the weak reference has been cleared.
		if(loader == null) {
			loader = new TreeView(parent, this);
			loaderCache.put(parent, new WeakReference(loader));
		}
		return loader;
	}

	Map getClasses() {
		return loadedClasses;
	}
}
