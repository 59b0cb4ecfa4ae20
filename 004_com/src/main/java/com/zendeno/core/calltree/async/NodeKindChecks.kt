package com.zendeno.core.calltree.async

import com.zendeno.core.events.ClassKind

/**
 * These class kinds mark synthetic nodes, and such nodes are never reported as hotspots.
 */
private fun ClassKind?.isSpecialKind(): Boolean {
    return this == ClassKind.PAYLOAD_CLASS ||
            this == ClassKind.SPLIT_FILTERED_CLASS ||
            this == ClassKind.SPLIT_JAVA_SCRIPT ||
            this == ClassKind.TRUNCATED_TRACES
}

/**
 * Works on a null receiver and gives false in that case.
 */
val ClassKind?.isSpecial: Boolean
    get() = isSpecialKind()
