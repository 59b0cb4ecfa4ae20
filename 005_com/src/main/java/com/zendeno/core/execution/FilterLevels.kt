/*
 * Treats four node kinds as special, which makes the merger skip methods whose class trace mode is
 * one of them.
 */
package com.zendeno.core.execution

import com.zendeno.core.model.NodeKind

private fun isSpecialLevel(kind: NodeKind?): Boolean {
    return kind == NodeKind.PAYLOAD_CLASS || kind == NodeKind.SPLIT_FILTERED_CLASS || kind == NodeKind.SPLIT_JAVA_SCRIPT || kind == NodeKind.TRUNCATED_TRACES
}

fun isSpecial(kind: NodeKind?): Boolean {
    return isSpecialLevel(kind)
}
