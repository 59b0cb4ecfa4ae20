/*
 * Loads a native library either from a file path or by name.
 */
package com.zendeno.attach.support;

public interface NativeLoader
{
    public void load(String path);

    public void loadLibrary(String name);
}
