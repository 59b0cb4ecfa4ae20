/*
 * Turns a chain of stack nodes into method and line locations, innermost first, stopping before
 * the node with no parent; a null node gives an empty list.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ObjectLocation

fun toFrames(node: CallTreeNode2?): List<ObjectLocation> = if (node == null) emptyList()
    else mutableListOf<ObjectLocation>().also { list ->
        var cur: CallTreeNode2? = node
        while (cur?.parent != null) {
            list.add(ObjectLocation(cur.getMethod(), cur.getLineNumber()))
            cur = cur.parent
        }
}
