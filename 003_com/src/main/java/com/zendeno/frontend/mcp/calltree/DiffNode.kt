/*
 * Builds one node of a difference tree from two call-tree nodes, storing n1 minus n2 for value,
 * count and each kept payload entry, with a missing side counted as zero. The constructor takes
 * key and line from n1 when present, else n2, filters both sides' payload entries by minNodeTime,
 * pairs them by description through mergeChildren and stores the resulting DiffPayload list.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.model.PayloadEntry
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.tree.ProbeNodeBase

internal open class DiffNode(
    n1: CallTreeNode2?,
    n2: CallTreeNode2?,
    minNodeTime: Long,
) : ProbeNodeBase(
    nodeKey(n1, n2),
    nodeLine(n1, n2),
) {
    val baseValue: Long = n2?.value ?: 0
    val invocations: Int = if (n1 != null) getFirstCount(n1) else if (n2 != null) getFirstCount(n2) else 0
    val errors: Int = if (n1 != null) getSecondCount(n1) else if (n2 != null) getSecondCount(n2) else 0
    var sampleCount: Int = 0
    var maxDepth: Int = 0

    /**
     * Consumes c2: each c1 entry removes its match by description, so the leftovers are entries
     * found only in n2, appended after all c1 entries with no n1 side.
     */
    private fun mergeChildren(c1: List<PayloadEntry>, c2: MutableMap<String, PayloadEntry>): List<DiffPayload> {
        val result = mutableListOf<DiffPayload>()
        for (e in c1) {
            result.add(DiffPayload(e, c2.remove(e.description)))
        }
        for (e in c2.values) {
            result.add(DiffPayload(null, e))
        }
        return result
    }

    init {
        // E.g. n1 value 120 and n2 value 50 give 70; with n1 null the result is -50.
        setValue((n1?.value ?: 0L) - baseValue)
        setCount((n1?.count ?: 0) - (n2?.count ?: 0))

        val c1 = n1?.entries?.filter { isLongerThan(minNodeTime, it) } ?: emptyList()
        val c2 =
            n2?.entries?.filter { isLongerThan(minNodeTime, it) } ?: emptyList()
        // When neither side keeps any entry, setPayloads is not called at all.
        if (c1.isNotEmpty() || c2.isNotEmpty()) {
            val c2Map = HashMap<String, PayloadEntry>()
            c2.forEach { c2Map[it.description] = it }
            setPayloads(mergeChildren(c1, c2Map))
        }
    }

    companion object {
        /**
         * The comparison is strict, so an entry whose getTime(4) equals minTime is dropped.
         */
        private fun isLongerThan(minTime: Long, p: PayloadEntry): Boolean =
            p.getTime(4) > minTime

        /**
         * Throws IllegalArgumentException when both nodes are null; nodeLine does the same.
         */
        private fun nodeKey(n1: CallTreeNode2?, n2: CallTreeNode2?): Long = when {
            n1 != null -> n1.time
            n2 != null -> n2.time
            else -> throw IllegalArgumentException()
        }

        private fun nodeLine(n1: CallTreeNode2?, n2: CallTreeNode2?): Short = when {
            n1 != null -> n1.lineNumber
            n2 != null -> n2.lineNumber
            else -> throw IllegalArgumentException()
        }
    }
}
