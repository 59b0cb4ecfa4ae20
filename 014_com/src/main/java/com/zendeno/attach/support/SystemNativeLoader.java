/*
 * Forwards to System.load and System.loadLibrary, which bind each library to the caller's class
 * loader.
 */
package com.zendeno.attach.support;

public class SystemNativeLoader implements NativeLoader
{
    @Override
    public void load(String path)
    {
        System.load(path);
    }

    @Override
    public void loadLibrary(String name)
    {
        System.loadLibrary(name);
    }
}
