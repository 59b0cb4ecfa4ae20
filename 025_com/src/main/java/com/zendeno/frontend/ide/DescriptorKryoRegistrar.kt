/*
 * Extends the profiler's Kryo serializer factory so that ClassInfo and method references are
 * written with the serializers defined here, and every other type goes to the parent factory.
 * serializerClasses puts this factory class together with the two types it handles, so
 * configuration code can register them as one set.
 */
package com.zendeno.frontend.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.zendeno.core.model.MethodRef as CallNode
import com.zendeno.core.model.ClassInfo
import com.zendeno.integrations.serialization.ProfilerSerializerFactory
import com.zendeno.integrations.serialization.SerializerClasses
import com.zendeno.integrations.serialization.SerializerConfig

class DescriptorKryoRegistrar(config: SerializerConfig) : ProfilerSerializerFactory(config) {

    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> {
        // Class equality matches exact types only, so a subclass of either type goes to the parent
        // factory.
        return when (type) {
            ClassInfo::class.java -> {
                DescriptorSerializer()
            }
            CallNode::class.java -> {
                MethodDescriptorSerializer()
            }
            else -> {
                super.makeSerializer(kryo, type)
            }
        }
    }

    companion object {
        @JvmStatic
        fun serializerClasses(): SerializerClasses {
            return SerializerClasses(
                DescriptorKryoRegistrar::class.java,
                ClassInfo::class.java,
                CallNode::class.java
            )
        }
    }
}
