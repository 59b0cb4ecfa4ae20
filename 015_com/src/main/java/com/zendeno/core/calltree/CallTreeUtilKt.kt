package com.zendeno.core.calltree

import com.zendeno.core.data.mapping.ClassLookup
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ClassType
import com.zendeno.core.model.ExecutionSiteTree
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.util.collections.primitive.CounterMap
import com.zendeno.core.util.collections.primitive.ExecutionSiteMapView
import com.zendeno.core.util.collections.primitive.HotspotMap
import com.zendeno.core.util.collections.primitive.IntIterator

import java.util.Collections
import java.util.IdentityHashMap

/** Creates a set that compares its elements by identity */
fun <T> newIdentitySet(): MutableSet<T> = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())

/** Return the single child of this node. Or return null if it has no children or more than one child */
val CallTree.singleChild: CallTree?
    get() = if (childCount == 1) getChild(0) else null

/** Return the single non-native child of this node. */
fun CallTree.getSingleNonNativeChild(methodIdToMethodDesc: HotspotMap<MethodDesc>): CallTree? {
    // Iterates the whole subtree, not just direct children; native nodes are skipped, and nodes
    // without a known method desc count as non-native.
    var singleChild: CallTree? = null

    for (child in subtreeIterator) {
        val methodDesc = methodIdToMethodDesc.get(child.time)
        if (methodDesc != null) {
            val classDesc = methodDesc.classDesc
            if (classDesc != null && classDesc.isNative) continue
        }

        // A second non-native node makes the answer ambiguous, so the function returns null at
        // once.
        singleChild = if (singleChild == null) child else return null
    }

    return singleChild
}

/**
 * Delegates to the CallTree version; the cast back holds because the nodes are ExecutionSiteTree
 * instances.
 */
fun ExecutionSiteTree.getSingleNonNativeChild(methodIdToMethodDesc: HotspotMap<MethodDesc>): ExecutionSiteTree? =
        (this as CallTree).getSingleNonNativeChild(methodIdToMethodDesc) as ExecutionSiteTree?

fun <T> IntIterator<T>.forEach(function: (Int, T) -> Unit) {
    // The iterator must be advanced with next() before getIntKey() and getValue() refer to the
    // current entry.
    while (hasNext()) {
        next()
        function(getIntKey(), getValue())
    }
}

/**
 * Operator-style aliases so these maps can be written as map[key] = value.
 */
fun <T> ExecutionSiteMapView<T>.set(index: Int, value: T) = put(index, value)

fun <T> HotspotMap<T>.set(key: Long, value: T) = put(key, value)

fun CounterMap.set(key: Long, value: Int): Int = put(key, value)

fun <T> HotspotMap<T>.computeIfAbsent(key: Long, mappingFunction: (Long) -> T): T {
    // A stored null cannot be told apart from a missing key, so a null value is recomputed and
    // stored again on each call.
    val oldValue = get(key)
    if (oldValue != null) return oldValue

    val newValue = mappingFunction(key)
    put(key, newValue)

    return newValue
}

/** Returns the method desc of the synthetic node method, throws if there is none */
fun getSyntheticNodeMethodDesc(methodMappingProvider: ClassLookup): MethodDesc =
        methodMappingProvider.methodIdToMethodDesc.values().firstOrNull { methodDesc ->
            methodDesc.classDesc?.let { it.classType == ClassType.SYNTHETIC_NODE } ?: false
        } ?: throw IllegalStateException("synthetic node method desc not found")
