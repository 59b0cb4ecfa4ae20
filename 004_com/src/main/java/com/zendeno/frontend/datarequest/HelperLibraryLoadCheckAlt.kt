/*
 * Behaves like HelperLibraryLoadCheck: invoking it returns ensureLoaded()'s result.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.frontend.descriptors.ensureLoaded

/**
 * 辅助库加载检查（变体2）
 */
object HelperLibraryLoadCheckAlt : () -> Boolean {
    override fun invoke(): Boolean {
        return ensureLoaded()
    }
}
