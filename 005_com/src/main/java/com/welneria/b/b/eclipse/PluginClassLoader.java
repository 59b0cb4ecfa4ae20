package com.welneria.b.b.eclipse;

import com.welneria.framework.listener.ClassFinder;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads this package's classes from the classpath with the plugin loader as parent.
 */
public class PluginClassLoader extends URLClassLoader {
	private static final String rootPackage;
	private static final String ownPackage;

	static {
		String name = PluginClassLoader.class.getName();
		// Keeps the first two package segments with the trailing dot, e.g.
		// "com.welneria.b.b.eclipse.PluginClassLoader" gives "com.welneria.".
		rootPackage = name.substring(0, name.indexOf('.', name.indexOf('.') + 1) + 1);
		// Own package with the trailing dot, e.g. "com.welneria.b.b.eclipse.", so startsWith matches
		// whole segments.
		ownPackage = name.substring(0, name.lastIndexOf('.') + 1);
	}

	public PluginClassLoader(ClassLoader parent) {
		super(classpathUrls(), parent);
	}

	private static URL[] classpathUrls() {
		List<URL> urls = new ArrayList<>();
		for (URL url : ClassFinder.getClasspathUrls()) {
			// filter out the bundled eclipse plugin libs
			if (!url.toString().contains("/lib/eclipse/plugins/")) {
				urls.add(url);
			}
		}
		return urls.toArray(new URL[0]);
	}

	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// Classes under the root package but outside this package are delegated to the system
		// loader, so both sides share one copy of shared types.
		if (className.startsWith(rootPackage) &&
				!className.startsWith(ownPackage)) {
			// all other application classes come from the system classloader
			return getSystemClassLoader().loadClass(className);
		} else {
			return super.loadClass(className);
		}
	}
}
