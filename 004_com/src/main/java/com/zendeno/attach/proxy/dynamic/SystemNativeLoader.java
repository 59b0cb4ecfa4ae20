/*
 * Forwards to System.load and System.loadLibrary; when IsolatedClassLoader defines this class, the
 * libraries it loads belong to that loader.
 */
package com.zendeno.attach.proxy.dynamic;

public class SystemNativeLoader implements NativeLoader {

    @Override
    public void load(String filename) {
        System.load(filename);
    }

    @Override
    public void loadLibrary(String libname) {
        System.loadLibrary(libname);
    }
}
