package com.welneria.framework.listener

import java.io.File

/**
 * Holds the directory of the native libraries and the listener that loads them. The listener is
 * told when the libraries are ready; loadNativeLibs asks for that before native code is used.
 */
object NativeLibraries {
    @JvmStatic
    @get:Synchronized
    @set:Synchronized
    var nativeLibDir: File? = null

    @Volatile
    private var loadListener: NativeLoadListener? = null

    @JvmStatic
    fun setLoadListener(listener: NativeLoadListener?) {
        loadListener = listener
    }

    /**
     * Has the listener load the libraries of the native lib dir; without a listener nothing is
     * loaded.
     */
    @JvmStatic
    fun loadNativeLibs() {
        loadListener?.onNativeLibsLoaded()
    }

    interface NativeLoadListener {
        fun onNativeLibsLoaded()
    }
}
