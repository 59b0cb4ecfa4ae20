// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.ClasspathModificator (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds archives to the class path at run time. The JDK's application class loader cannot grow,
 * so the archives go into a class loader that becomes the context class loader of the calling
 * thread; code that loads through the context class loader sees them.
 */
public class ClasspathModificator {

    private ClasspathModificator() {
    }

    public static synchronized void addClassPath(File file) throws MalformedURLException {
        Thread thread = Thread.currentThread();
        ClassLoader parent = thread.getContextClassLoader();
        if (parent == null) {
            parent = ClassLoader.getSystemClassLoader();
        }
        thread.setContextClassLoader(new URLClassLoader(new URL[] {file.toURI().toURL()}, parent));
    }
}
