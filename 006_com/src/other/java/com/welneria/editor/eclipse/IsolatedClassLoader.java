/*
 * Class loader whose own path is the system class path without the jars under
 * /lib/eclipse/plugins/, with the given loader as its parent.
 */
package com.welneria.editor.eclipse;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class IsolatedClassLoader extends URLClassLoader {
	private static final String eclipsePrefix;
	private static final String ownPrefix;

	static {
		String packageName = IsolatedClassLoader.class.getName();
		// Prefix up to and including the second dot, for example "com.welneria.".
		eclipsePrefix = packageName.substring(0,
				packageName.indexOf('.', packageName.indexOf('.') + 1) + 1);
		// This class's own package with a trailing dot, for example com.welneria.editor.eclipse.
		ownPrefix = packageName.substring(0, packageName.lastIndexOf('.') + 1);
	}

	public IsolatedClassLoader(ClassLoader loader) {
		super(getNonPluginUrls(), loader);
	}

	private static URL[] getNonPluginUrls() {
		List urls = new ArrayList();
		for (URL url: ((URLClassLoader) getSystemClassLoader()).getURLs()) {
			//filter out jars in /lib/eclipse/plugins/
			if (!url.toString().contains("/lib/eclipse/plugins/")) {
				urls.add(url);
			}
		}
		return (URL[]) urls.toArray(new URL[urls.size()]);
	}

	@Override
	public Class loadClass(String name) throws ClassNotFoundException {
		// Names under the first two package segments but outside this package are loaded from the
		// system loader, so both sides use the same classes. Everything else, including this
		// package, goes through the normal lookup, which asks the parent first.
		if (name.startsWith(eclipsePrefix) && !name.startsWith(ownPrefix)) {
			return getSystemClassLoader().loadClass(name);
		} else {
			return super.loadClass(name);
		}
	}
}
