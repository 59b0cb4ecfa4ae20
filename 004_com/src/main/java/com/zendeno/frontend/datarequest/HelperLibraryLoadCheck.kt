/*
 * A () -> Boolean whose invocation simply returns ensureLoaded()'s result.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.frontend.descriptors.ensureLoaded

/**
 * 辅助库加载检查（变体1）
 */
object HelperLibraryLoadCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return ensureLoaded()
    }
}
