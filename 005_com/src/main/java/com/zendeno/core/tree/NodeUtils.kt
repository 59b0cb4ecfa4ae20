package com.zendeno.core.tree

import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.snapshot.SnapshotLookup
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.util.collections.primitive.Cache
import com.zendeno.core.util.collections.primitive.ChannelRegistry
import com.zendeno.core.util.collections.primitive.CountTable
import com.zendeno.core.util.collections.primitive.EntryCursor
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Membership uses reference identity, so equal but distinct nodes are kept apart.
 */

fun CallTreeNode2.onlyChild(): CallTreeNode2? =
    if (childCount != 1) null else getChild(0)

/**
 * Find the single visible child of node, or null if none or multiple exist.
 * Native-library children are not considered visible.
 */
fun CallTreeNode2.findSingleVisibleChild(lookup: SnapshotLookup): CallTreeNode2? {
    // Children with no method descriptor or no probe descriptor count as visible.
    var result: CallTreeNode2? = null
    for (child in childIterator()) {
        val desc = lookup.findMethodDesc(child.probeId)
        val classInfo = desc?.probeDescriptor()
        val isNative = classInfo != null && classInfo.isNativeLibrary()
        if (!isNative) {
            // Returns as soon as a second visible child appears, without scanning the rest.
            if (result != null) return null // multiple visible children
            result = child
        }
    }
    return result
}

/**
 * Returns null when there is no visible child or more than one.
 */
fun CallTreeNode.asVisibleChild(lookup: SnapshotLookup): CallTreeNode? =
    findSingleVisibleChild(lookup) as CallTreeNode?

fun SnapshotView.findSyntheticDesc(): MethodDescriptor2 =
    findMethodDescMatching(MethodDescriptor2::isSyntheticNode)
        ?: error("synthetic node method desc not found")

private fun MethodDescriptor2.isSyntheticNode(): Boolean =
    probeDescriptor()?.let { it.traceMode == NodeKind.SYNTHETIC_NODE } ?: false

/** Stores [value] under [index] and returns the result of [ChannelRegistry.put]. */
fun <T> ChannelRegistry<T>.putAt(
    index: Int,
    value: T,
): T {
    return put(index, value)
}

/**
 * Walks the cursor with hasNext/advance, passing the index and
 * current value of each entry to the action lambda.
 */
inline fun <T> EntryCursor<T>.forEachEntry(action: (index: Int, value: T) -> Unit) {
    // advance() must run before key() and value() so they read the current entry.
    while (hasNext()) {
        advance()
        val idx = key()
        val entryValue = value()
        action(idx, entryValue)
    }
}

/** Stores [value] under [key] and returns the result of [CountTable.put]. */
fun CountTable.putCount(key: Long, value: Int): Int = put(key, value)

/**
 * Returns the value stored for [key], computing and storing it first if there is none.
 */
inline fun <T: Any?>  Cache<T>.computeIfAbsent(
    key: Long,
    compute: (Long) -> T,
): T {
    val existing = get(key)
    // A stored null counts as absent, so compute runs again for that key each time.
    if (existing != null) return existing
    val value = compute(key)
    put(key, value)
    return value
}

/** Stores [value] under [key] and returns the result of [Cache.put]. */
fun <T: Any?> Cache<T>.putValue(key: Long, value: T): T =
    put(key, value)
