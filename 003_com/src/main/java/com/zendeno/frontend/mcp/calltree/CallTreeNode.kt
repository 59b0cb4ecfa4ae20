/*
 * Holds one method's timings and its children recursively, and writes that subtree as JSON through
 * Jackson's JsonGenerator. Each node can carry named Payload amounts, which mergePayloads combines
 * by name and orders by micros, largest first, using PayloadMicrosComparator. One writeJson serves
 * both call trees and invoker trees: compareCallers only changes the names of the child array and
 * the cutoff field.
 */
package com.zendeno.frontend.mcp.calltree

import java.util.Comparator
import java.util.HashMap
import tools.jackson.core.JsonGenerator
import com.zendeno.frontend.mcp.tools.writeChangeFields
import com.zendeno.frontend.mcp.tools.writeNonZeroInt

/**
 * Method node as rendered in the call tree / invoker tree.
 */
class CallTreeNode(
    var name: String,
    val totalMicros: Long,
    val callId: Long?,
    val selfMicros: Long,
    var expansionId: Long,
    val stitchedFromRecursions: Int,
    val mergedFromRecursions: Int,
    var belowCutoff: Int,
    var children: List<CallTreeNode>,
    var expandableChildren: Int,
    var payloadsBelowCutoff: Int,
    var payloads: List<Payload>,
    var method: com.zendeno.core.model.CallTreeNode2?,
    var extraMicros: Long = 0
) {
    /**
     * Its amounts are mutable so that add can sum into an existing instance in place.
     */
    class Payload(
        val name: String,
        var micros: Long,
        var count: Long,
        var absoluteMicros: Long
    ) {
        /** Fold another payload of the same name into this one. */
        fun add(other: Payload) {
            micros += other.micros
            count += other.count
            absoluteMicros += other.absoluteMicros
        }

        fun writeJson(g: JsonGenerator, compare: Boolean, baselineTotal: Long) {
            g.writeStartObject()
            g.writeStringProperty("name", name)
            g.writeChangeFields(micros, absoluteMicros, count, compare, baselineTotal, false)
            g.writeEndObject()
        }
    }

    /** First node in this subtree (self included) with the given expansionId, or null. */
    fun findByExpansionId(id: Long): CallTreeNode? {
        // Searches depth-first, checking a node before its children, so an ancestor wins over a
        // descendant and earlier siblings win over later ones.
        if (this.expansionId == id) return this
        for (c in children) {
            val found = c.findByExpansionId(id)
            if (found != null) return found
        }
        return null
    }

    /**
     * Fold in payloads, summing the amounts of payloads with the same name so
     * that a name appears once per node. The merged list is sorted by micros,
     * largest first.
     */
    fun mergePayloads(incoming: List<Payload>) {
        if (incoming.isEmpty()) return
        // The incoming list is adopted as-is, unsorted and with any duplicate names kept, and
        // later merges add into those same Payload objects.
        if (payloads.isEmpty()) { payloads = incoming; return }
        val byName = HashMap<String, Payload>()
        for (p in payloads) byName[p.name] = p
        for (p in incoming) {
            (byName[p.name] ?: Payload(p.name, 0, 0, 0L).also { byName[p.name] = it }).add(p)
        }
        // HashMap order is arbitrary, so sorting fixes the output order, though payloads with
        // equal micros keep that arbitrary order.
        payloads = byName.values.sortedWith(PayloadMicrosComparator())
    }

    fun writeJson(g: JsonGenerator, compare: Boolean, compareCallers: Boolean, baselineTotal: Long, isBaseline: Boolean, key: String = "method") {
        g.writeStartObject()
        g.writeStringProperty(key, name)
        g.writeChangeFields(totalMicros, selfMicros, callId, compare, baselineTotal, isBaseline)
        // A zero or negative expansionId counts as none and is omitted.
        if (expansionId > 0) g.writeNumberProperty("expansionId", expansionId)
        g.writeNonZeroInt("treesStitchedInFromRecursions", stitchedFromRecursions)
        g.writeNonZeroInt("treesMergedFromRecursions", mergedFromRecursions)
        g.writeNonZeroInt(if (compareCallers) "callersBelowCutoff" else "childrenBelowCutoff", belowCutoff)
        if (children.isNotEmpty()) {
            g.writeArrayPropertyStart(if (compareCallers) "callers" else "children")
            for (c in children) {
                // Children use the default "method" key, so a custom key applies only to the top
                // node.
                c.writeJson(g, compare, compareCallers, baselineTotal, isBaseline)
            }
            g.writeEndArray()
        }

        g.writeNonZeroInt("expandableChildren", expandableChildren)
        g.writeNonZeroInt("payloadsBelowCutoff", payloadsBelowCutoff)
        if (payloads.isNotEmpty()) {
            g.writeArrayPropertyStart("payloads")
            for (p in payloads) p.writeJson(g, compare, baselineTotal)
            g.writeEndArray()
        }
        g.writeEndObject()
    }

    class PayloadMicrosComparator : Comparator<Payload> {
        /**
         * Arguments are swapped to sort in descending order, and Long.compareTo avoids the
         * overflow that subtracting could cause.
         */
        override fun compare(o1: Payload, o2: Payload): Int = o2.micros.compareTo(o1.micros)
    }
}
