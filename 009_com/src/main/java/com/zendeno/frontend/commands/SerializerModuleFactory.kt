/*
 * Builds a kotlinx SerializersModule whose builder registers a converter that turns descriptor
 * objects into MethodDescriptor values.
 */
@file:JvmName("SerializerModuleFactory")

package com.zendeno.frontend.commands

import com.zendeno.core.heap.CallInfo
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.setMethodDescriptorConverter

import kotlinx.serialization.modules.SerializersModule

/**
 * Creates the serializers module and registers the conversion of call descriptors to method descriptors.
 */
fun createModule(): SerializersModule
{
    return SerializersModule {
        // The cache is created inside the builder, so each createModule call gets its own cache,
        // which the converter lambda captures.
        val converter = DescriptorCache()
        setMethodDescriptorConverter {
            toMethodDescriptor(converter, it)
        }
    }
}

private fun toMethodDescriptor(cache: DescriptorCache, any: Any): MethodDescriptor
{
    // A MethodDescriptor is returned as it is and a CallInfo is converted through the cache. Any
    // other value, such as a String, throws IllegalArgumentException.
    return when (any) {
        is MethodDescriptor -> any
        is CallInfo -> cache.toMethodDescriptor(any)
        else -> throw IllegalArgumentException("Unknown descriptor: $any")
    }
}
