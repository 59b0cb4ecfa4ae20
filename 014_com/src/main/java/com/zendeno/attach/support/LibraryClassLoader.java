/*
 * Common contract for a class source that can also load native libraries, by name or by file path.
 */
package com.zendeno.attach.support;

import java.io.IOException;

public interface LibraryClassLoader
{
    public Class<?> loadClass(String className) throws ClassNotFoundException;

    public void loadLibrary(String name) throws IOException;

    public void loadLibraryPath(String path) throws IOException;
}
