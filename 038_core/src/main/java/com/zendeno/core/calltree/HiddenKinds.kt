/*
 * Tells whether a node kind is one of four hidden kinds; a null kind never matches.
 */
package com.zendeno.core.calltree

import com.zendeno.core.model.NodeKind

private fun matchesHiddenKind(kind: NodeKind?): Boolean = kind == NodeKind.PAYLOAD_CLASS ||
    kind == NodeKind.SPLIT_FILTERED_CLASS || kind == NodeKind.SPLIT_JAVA_SCRIPT ||
    kind == NodeKind.TRUNCATED_TRACES

fun isHiddenKind(kind: NodeKind?): Boolean = matchesHiddenKind(kind)
