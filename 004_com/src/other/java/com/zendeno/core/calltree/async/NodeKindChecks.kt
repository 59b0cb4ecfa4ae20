/*
 * Marks four frame types as special, which the hotspot builder skips; a null frame type is never
 * special.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.heap2.FrameType

private fun FrameType?.isSpecialKind(): Boolean {
    return this == FrameType.PAYLOAD_CLASS ||
            this == FrameType.SPLIT_FILTERED_CLASS ||
            this == FrameType.SPLIT_JAVA_SCRIPT ||
            this == FrameType.TRUNCATED_TRACES
}

/**
 * A property on the nullable type, so a chained lookup like classDesc?.kind can test it directly.
 */
val FrameType?.isSpecial: Boolean
    get() = isSpecialKind()
