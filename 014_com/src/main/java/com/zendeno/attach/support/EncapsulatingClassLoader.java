/*
 * A URLClassLoader that looks up class names starting with the given prefixes in its own URLs
 * first, so those classes are defined here rather than taken from the parent. Native libraries
 * load through a SystemNativeLoader class that is defined inside this loader from its own
 * class-file bytes. The static nativeLoader field means the first instance to call initLoader
 * defines that class, and every later instance reuses it.
 */
package com.zendeno.attach.support;

import com.zendeno.agent.util.FileContentReader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class EncapsulatingClassLoader extends URLClassLoader
        implements LibraryClassLoader
{
    private static NativeLoader nativeLoader;
    private final String[] encapsulatedPackages;

    public EncapsulatingClassLoader(
            URL[] urls,
            ClassLoader parent,
            String... encapsulatedPackages)
    {
        super(urls, parent);
        this.encapsulatedPackages = encapsulatedPackages;
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        // Example: with prefix "a.b.", the name "a.b.C" is searched in this loader's URLs before
        // the parent is asked.
        if (isReplacedClassName(name))
        {
            try
            {
                // Skipping an already loaded class matters because defining the same name twice in
                // one loader throws LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c == null)
                {
                    c = findClass(name);
                }
                if (resolve)
                {
                    resolveClass(c);
                }
                return c;
            }
            catch (ClassNotFoundException e)
            {
            }
        }
        // Reached for names that match no prefix and for matching names this loader's URLs cannot
        // supply; ordinary parent-first lookup follows.
        return super.loadClass(name, resolve);
    }

    private boolean isReplacedClassName(String className)
    {
        for (String replacedPackage : encapsulatedPackages)
        {
            // Prefixes are raw string starts, not package boundaries, and an empty prefix array
            // sends every name to the parent.
            if (className.startsWith(replacedPackage))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void loadLibraryPath(String path) throws IOException
    {
        initLoader();
        nativeLoader.load(path);
    }

    @Override
    public void loadLibrary(String name) throws IOException
    {
        initLoader();
        nativeLoader.loadLibrary(name);
    }

    // defines the native loader inside this class loader so that libraries are bound to it
    private synchronized void initLoader() throws IOException
    {
        if (nativeLoader == null)
        {
            byte[] bytes = FileContentReader.readAll(
                    SystemNativeLoader.class.getResourceAsStream(
                            SystemNativeLoader.class.getSimpleName() + ".class"));
            // Defining the bytes here gives a class owned by this loader, distinct from any
            // SystemNativeLoader the parent holds, so it is used only through NativeLoader.
            Class<?> loaderClass = defineClass(
                    SystemNativeLoader.class.getName(),
                    bytes,
                    0,
                    bytes.length);
            try
            {
                nativeLoader = (NativeLoader) loaderClass.newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
