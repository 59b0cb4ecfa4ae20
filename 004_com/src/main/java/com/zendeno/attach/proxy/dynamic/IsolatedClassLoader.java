/*
 * Class loader that loads chosen package prefixes from its own URLs before asking the parent, and
 * binds native libraries to itself. Names matching an encapsulated prefix are looked up locally
 * first and fall back to normal parent delegation if they are not found; all other names go
 * parent-first. loadLibraryPath loads a library file through a loader class defined inside this
 * loader, then records the name so findLibrary returns that path.
 */
package com.zendeno.attach.proxy.dynamic;

import com.zendeno.agent.a.EncodingUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IsolatedClassLoader extends URLClassLoader implements LibraryClassLoader {

    private static NativeLoader classLoaderLibraryLoader;

    private final String[] encapsulatedPackages;
    /**
     * Filled by loadLibraryPath and read by findLibrary, keyed by the short library name.
     */
    private final Map<String, String> libraryNameToPath = Collections.synchronizedMap(new HashMap<String, String>());

    public IsolatedClassLoader(URL[] urls, ClassLoader parent, String... encapsulatedPackages) {
        super(urls, parent);
        this.encapsulatedPackages = encapsulatedPackages;
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean replaced = isReplacedClassName(name);
        if (replaced) {
            try {
                Class<?> loadedClass = findLoadedClass(name);
                if (loadedClass == null) {
                    // findClass searches only this loader's URLs, skipping the parent, so the
                    // local copy shadows any parent copy.
                    loadedClass = findClass(name);
                }
                if (resolve) {
                    resolveClass(loadedClass);
                }
                return loadedClass;
            } catch (ClassNotFoundException ex) {
                // ignore
            }
        }
        // Reached for non-matching names and for matching names that are absent from this loader's
        // URLs.
        return super.loadClass(name, resolve);
    }

    private boolean isReplacedClassName(String name) {
        for (String encapsulatedPackage : encapsulatedPackages) {
            // Plain prefix test: "com.a" also matches "com.ab.X", so a prefix needs a trailing dot
            // to cover only one package.
            if (name.startsWith(encapsulatedPackage)) return true;
        }
        return false;
    }

    @Override
    public void loadLibraryPath(String libraryName, String path) throws IOException {
        // The library is loaded before its name is recorded, so a failing load leaves no mapping
        // behind.
        initLoader();
        classLoaderLibraryLoader.load(path);
        libraryNameToPath.put(libraryName, path);
    }

    @Override
    protected String findLibrary(String libname) {
        String path = libraryNameToPath.get(libname);
        if (path == null) {
            path = super.findLibrary(libname);
        }
        return path;
    }

    /**
     * Defines a copy of SystemNativeLoader in this class loader, so that native libraries loaded through it
     * are associated with this class loader.
     */
    private synchronized void initLoader() throws IOException {
        if (classLoaderLibraryLoader == null) {
            String realClassName = SystemNativeLoader.class.getName();
            String classFileName = SystemNativeLoader.class.getSimpleName() + ".class";
            byte[] b = EncodingUtil.readAll(SystemNativeLoader.class.getResourceAsStream(classFileName));
            // Defining the class from bytes ties it to this loader, so JNI binds libraries it
            // loads here; the NativeLoader cast needs this loader to resolve that interface to the
            // caller's class.
            Class<?> loaderClass = defineClass(realClassName, b, 0, b.length);
            try {
                classLoaderLibraryLoader = (NativeLoader) loaderClass.newInstance();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
