/*
 * Small helpers for call trees: identity-based sets, single-child lookups, typed put wrappers for
 * fastutil maps, and lookup of the profile's synthetic-node method descriptor.
 */
package com.zendeno.core.tree

import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import com.zendeno.core.data.DescLookup
import com.zendeno.core.data.ProfileSource
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameIndex
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.heap2.PayloadTreeNode
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Membership uses reference identity, so distinct nodes that compare equal are still kept apart.
 */
fun <T> newIdentitySet(): MutableSet<T> = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())

/**
 * Null for zero children or for more than one.
 */
fun singleChild(node: CallTreeNode2): CallTreeNode2? = if (node.childCount == 1) node.getChild(0) else null

// Returns the only child that is not filtered out, or null if there is none or more than one.
fun findUniqueNonSynthetic(root: CallTreeNode2, lookup: DescLookup): CallTreeNode2? {
    // Children whose frame index marks a native library are skipped. A child with no descriptor or
    // no frame index still counts, and a second counted child ends the scan with null.
    var result: CallTreeNode2? = null
    val iter = root.childIterator()
    while (iter.hasNext()) {
        val child = iter.next()
        val method = lookup.getMethodDesc(child.getMethodId())
        if (method?.getFrameIndex()?.isNativeLibrary() ?: false) continue
        if (result != null) return null
        result = child
    }
    return result
}

fun findUniqueNonSyntheticNode(node: PayloadTreeNode, lookup: DescLookup): PayloadTreeNode? =
    findUniqueNonSynthetic(node, lookup) as PayloadTreeNode?

fun <T> putIntKey(map: Int2ObjectMap<T>, key: Int, value: T?): T? = map.put(key, value)

fun <T> putLongKey(map: Long2ObjectMap<T>, key: Long, value: T?): T? = map.put(key, value)

fun putLongIntKey(map: Long2IntMap, key: Long, value: Int): Int = map.put(key, value)

/**
 * Throws IllegalStateException when no descriptor has the SYNTHETIC_NODE cumulation mode.
 */
fun syntheticDescOf(source: ProfileSource): FrameRef =
    source.findMethodDesc { desc: FrameRef -> isSyntheticNode(desc) }
        ?: throw IllegalStateException("synthetic node method desc not found")

private fun isSyntheticNode(desc: FrameRef): Boolean {
    val info: FrameIndex? = desc.getFrameIndex()
    return info != null && info.getCumulationMode() == FrameType.SYNTHETIC_NODE
}
