/*
 * A source of classes plus a way to load a named native library from a file path.
 */
package com.zendeno.attach.proxy.dynamic;

import java.io.IOException;

public interface LibraryClassLoader {

    Class<?> loadClass(String className) throws ClassNotFoundException;

    void loadLibraryPath(String libraryName, String path) throws IOException;

}
