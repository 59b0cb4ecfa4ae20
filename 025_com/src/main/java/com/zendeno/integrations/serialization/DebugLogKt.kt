/*
 * Process-wide debug hooks that can be replaced at runtime. debugPrinter evaluates its message
 * lambda only when the zendeno.debugIde system property, read once at load, is true.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.agentpath.PathNormalizer
import com.zendeno.integrations.util.IdeDetector

internal val debugIde = java.lang.Boolean.getBoolean("zendeno.debugIde")

internal var ideCheck: () -> Boolean = {
    IdeDetector.isInjectable(PathNormalizer.agentPath())
}
internal var errorHandler: (Throwable) -> Unit = { it.printStackTrace() }
internal var debugPrinter: (() -> String) -> Unit = {
    if (debugIde) {
        System.err.println(it())
    }
}
