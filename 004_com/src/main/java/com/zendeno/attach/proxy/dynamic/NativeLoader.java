/*
 * Loads native libraries either by file path or by library name.
 */
package com.zendeno.attach.proxy.dynamic;

public interface NativeLoader {

    void load(String filename);

    void loadLibrary(String libname);

}
