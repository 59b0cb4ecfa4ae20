package com.zendeno.frontend.ide

/** Second function reference to [NativeHelperLoader.loadHelperLibrary]. */
internal object HelperLibraryLoadRefAlt : () -> Boolean {
    /**
     * Same cached result as HelperLibraryLoadRef, since both go through the one synchronized
     * loader.
     */
    override fun invoke(): Boolean = NativeHelperLoader.loadHelperLibrary()
}
