/*
 * Kryo configuration that supplies this package's serializers for ClassRecord and FrameRef.
 * createRegistration bundles the config class with the two types it serves, so both are registered
 * as one unit.
 */
package com.zendeno.frontend.datarequest

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.FrameRef
import com.zendeno.integrations.dispatch.KryoConfig
import com.zendeno.integrations.dispatch.SerializerClasses
import com.zendeno.integrations.dispatch.SerializerConfig

/**
 * Routes ClassRecord and FrameRef to their own serializers; every other type falls back to the
 * base configuration.
 */
internal class DescriptorKryoConfig(config: SerializerConfig) : KryoConfig(config) {
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*>? {
        return when (type) {
            // A new serializer object is created on each call, so any per-instance state, such as
            // the class cache in MethodDescriptorSerializer, is not shared between calls.
            ClassRecord::class.java -> ClassDescriptorSerializer()
            FrameRef::class.java -> MethodDescriptorSerializer()
            else -> super.makeSerializer(kryo, type)
        }
    }

    companion object {
        @JvmStatic
        fun createRegistration(): SerializerClasses {
            // The first argument names this config class, and the others list the types its
            // makeSerializer override handles.
            return SerializerClasses(
                DescriptorKryoConfig::class.java,
                ClassRecord::class.java,
                FrameRef::class.java
            )
        }
    }
}
