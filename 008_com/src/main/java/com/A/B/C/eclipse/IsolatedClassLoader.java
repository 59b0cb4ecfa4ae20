package com.A.B.C.eclipse;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads from the system classpath without the Eclipse plugin jars, on top of the given parent
 * loader.
 */
public class IsolatedClassLoader extends URLClassLoader
{
	/**
	 * @param parent the parent loader
	 */
	public IsolatedClassLoader(ClassLoader parent)
	{
		super(getFilteredUrls(), parent);
	}
	
	/**
	 * @return the URLs of the system class loader without the eclipse plugins 
	 */
	private static URL[] getFilteredUrls()
	{
		List<URL> list = new ArrayList<URL>();
		
		for (URL url : ((URLClassLoader)getSystemClassLoader()).getURLs())
		{
			// filter out the URLs of the Eclipse plugin folder
			if (!url.toString().contains("/lib/eclipse/plugins/"))
				list.add(url);
		}
		
		return list.toArray(new URL[list.size()]);
	}

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#loadClass(java.lang.String)
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		// Classes under the top-level prefix but outside this package come from the system loader.
		// This package goes through normal delegation, so these classes can be defined here.
		if (name.startsWith(topLevelPackagePrefix) && !name.startsWith(packagePrefix))
			return getSystemClassLoader().loadClass(name);
		
		return super.loadClass(name);
	}

	private static final String topLevelPackagePrefix;
	private static final String packagePrefix;
	
	static
	{
		String name = IsolatedClassLoader.class.getName();
		// For com.A.B.C.eclipse.IsolatedClassLoader this gives "com.A." here and
		// "com.A.B.C.eclipse." below.
		topLevelPackagePrefix = name.substring(0, name.indexOf('.', name.indexOf('.') + 1) + 1);
		packagePrefix = name.substring(0, name.lastIndexOf('.') + 1);
	}
}
