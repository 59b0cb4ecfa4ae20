/*
 * LibraryClassLoader that resolves classes through the loader that defined ParentClassLoader; both
 * native-library methods do nothing and throw nothing.
 */
package com.zendeno.attach.support;

import java.io.IOException;

public class ParentClassLoader implements LibraryClassLoader
{
    private ClassLoader classLoader = getClass().getClassLoader();

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException
    {
        return classLoader.loadClass(className);
    }

    @Override
    public void loadLibraryPath(String path) throws IOException
    {
    }

    @Override
    public void loadLibrary(String name) throws IOException
    {
    }
}
