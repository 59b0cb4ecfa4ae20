/*
 * Loads classes from the application classpath minus the Eclipse plugin jars, with a given loader
 * as parent. Classes whose names share the first two package segments but lie outside this package
 * are sent to the system loader. That way shared types such as SourceAnalyzer are the same Class
 * objects on both sides, and the cast in EclipseRuntime.start succeeds.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.framework.listener.ClassFinder;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

class IsolatedClassLoader extends URLClassLoader {

    private static final String rootPackagePrefix;
    private static final String ownPackagePrefix;

    static {
        String qName = IsolatedClassLoader.class.getName();
        // For a class named a.b.c.D, the root prefix is "a.b." and the own prefix is "a.b.c.".
        rootPackagePrefix = qName.substring(0, 
                qName.indexOf('.', qName.indexOf('.') + 1) + 1);
        ownPackagePrefix = qName.
                substring(0, qName.lastIndexOf('.') + 1);
    }

    public IsolatedClassLoader(File pluginDir, 
            ClassLoader roamedLoader) {
        super(jarUrlsExcluding(pluginDir),
                roamedLoader);
    }

    private static URL[] jarUrlsExcluding(File pluginDir) {
        List<String> exclusions = Arrays.stream(Objects.
                requireNonNull(pluginDir.listFiles())).
                    map(File::getName).toList();
        List<URL> helperUrls = new ArrayList<>();
        // A classpath URL is dropped when its text contains the file name of any entry in
        // pluginDir.
        for (URL url : ClassFinder.getClasspathUrls())
            if (exclusions.stream().noneMatch(url.
                    toString()::contains))
                helperUrls.add(url);
        return helperUrls.toArray(new URL[0]);
    }

    @Override
    public Class<?> loadClass(String name) 
            throws ClassNotFoundException {
        if (name.startsWith(rootPackagePrefix) && 
                !name.startsWith(ownPackagePrefix))
            return getSystemClassLoader().loadClass(name);
        return super.loadClass(name);
    }
}
