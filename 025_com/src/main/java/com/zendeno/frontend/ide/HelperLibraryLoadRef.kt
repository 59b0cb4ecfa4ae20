/*
 * Exposes the native helper library load as a no-argument Boolean function value.
 */
package com.zendeno.frontend.ide

/** Function reference to [NativeHelperLoader.loadHelperLibrary]. */
internal object HelperLibraryLoadRef : () -> Boolean {
    override fun invoke(): Boolean = NativeHelperLoader.loadHelperLibrary()
}
