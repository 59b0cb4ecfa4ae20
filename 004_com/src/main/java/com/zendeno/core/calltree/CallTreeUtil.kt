/*
 * Helpers shared by the call-tree code: identity sets, single-child lookups, Kotlin
 * bracket-assignment operators and computeIfAbsent for the primitive collections, and lookup of
 * the synthetic-node descriptor. The single-child functions resolve each node's methodId through a
 * LongKeyMap of FrameRef, so they only work with a map that covers the tree's method ids.
 */
package com.zendeno.core.calltree

import com.zendeno.core.config.mapping.MethodMappingProvider
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.events.CallTreeRoot
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.util.collections.primitive.CountMapWriter
import com.zendeno.core.util.collections.primitive.IndexedIterator
import com.zendeno.core.util.collections.primitive.IndexedList
import com.zendeno.core.util.collections.primitive.LongKeyMap
import java.util.Collections
import java.util.IdentityHashMap

fun <T> newIdentitySet(): MutableSet<T> {
    return Collections.newSetFromMap(IdentityHashMap())
}

fun getSingleChild(singleChild: CallTreeNode2): CallTreeNode2? {
    return if (singleChild.childCount == 1) singleChild.getChild(0)
    else null
}

/**
 * Walks what subtreeIterator yields and returns the only node whose class is not native; a node
 * whose methodId has no descriptor counts as non-native. Returns null as soon as a second
 * candidate appears, or when there is none.
 */
fun getSingleNonNativeChild(tree: CallTreeNode2, methodIdToMethodDesc: LongKeyMap<FrameRef>): CallTreeNode2? {
    var single: CallTreeNode2? = null
    val iterator = tree.subtreeIterator()
    while (iterator.hasNext()) {
        val child = iterator.next()
        val md = methodIdToMethodDesc[child.methodId]
        // native children are skipped
        if (md?.classDesc?.isNative != true) {
            if (single != null) {
                return null
            }
            single = child
        }
    }
    return single
}

fun getSingleNonNativeChild(tree: CallTreeRoot, methodIdToMethodDesc: LongKeyMap<FrameRef>): CallTreeRoot? {
    // A null result passes the cast, but a found node that is not a CallTreeRoot makes the cast
    // throw ClassCastException.
    return getSingleNonNativeChild(tree as CallTreeNode2, methodIdToMethodDesc) as CallTreeRoot?
}

inline fun <T> IndexedIterator<T>.forEach(function: (index: Int, T) -> Unit) {
    while (hasNext()) {
        next()
        function(index, value)
    }
}

operator fun <T> IndexedList<T>.set(index: Int, value: T): T {
    return put(index, value)
}

operator fun <T> LongKeyMap<T>.set(key: Long, value: T): T {
    return put(key, value)
}

operator fun CountMapWriter.set(key: Long, value: Int): Int {
    return put(key, value)
}

/**
 * A key whose stored value is null is treated as absent, so the mapping function runs again and
 * its result replaces the null.
 */
inline fun <T> LongKeyMap<T>.computeIfAbsent(key: Long, mappingFunction: (key: Long) -> T): T {
    val existingValue = get(key)
    if (existingValue != null) return existingValue
    val newValue = mappingFunction(key)
    this[key] = newValue
    return newValue
}

/**
 * Takes the first descriptor in values() order whose class kind is SYNTHETIC_NODE; throws
 * IllegalStateException when the mapping has none.
 */
fun findSyntheticNodeMethod(methodMappingProvider: MethodMappingProvider): FrameRef {
    return methodMappingProvider.methodIdToMethodDesc.values().firstOrNull { it.classDesc?.kind == FrameType.SYNTHETIC_NODE }
        ?: throw IllegalStateException("synthetic node method desc not found")
}
