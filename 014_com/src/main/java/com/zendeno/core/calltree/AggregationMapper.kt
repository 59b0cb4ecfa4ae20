package com.zendeno.core.calltree

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Gives the aggregation transforms of a snapshot what they need from its method mapping: the
 * synthetic root method, whose nodes are never collapsed into class or package nodes.
 */
class AggregationMapper private constructor(private val methodMappingProvider: MethodMappingProvider) {

    /**
     * The method id that aggregation keeps as it is (the synthetic node method).
     */
    fun createMapping(): Long = findSyntheticNodeMethod(methodMappingProvider).methodId

    companion object {
        @JvmStatic
        fun of(methodMappingProvider: MethodMappingProvider): AggregationMapper = AggregationMapper(methodMappingProvider)

        /**
         * Membership is by reference, so equal but distinct call tree nodes stay separate elements.
         */
        @JvmStatic
        fun <T> newSet(): MutableSet<T> = Collections.newSetFromMap(IdentityHashMap())
    }
}

/**
 * Throws rather than returning null, so every caller can rely on a synthetic node method being
 * present; the snapshot loader registers it before any tree is read.
 */
fun findSyntheticNodeMethod(methodMappingProvider: MethodMappingProvider): MethodDescriptor2 =
    methodMappingProvider.getAllMethodDescs().firstOrNull { it?.classRef?.traceMode == NodeKind.SYNTHETIC_NODE }
        ?: throw IllegalStateException("synthetic node method desc not found")
