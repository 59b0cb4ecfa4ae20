/*
 * Kryo serializer factory that swaps in descriptor-converting serializers for the core ClassData
 * and MethodInfo2 types and defers every other type to the base ProfilerSerializerFactory.
 * createConfig names this factory together with the two classes it handles.
 */
package com.zendeno.frontend.ide2

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.zendeno.core.calltree.ClassData
import com.zendeno.core.calltree.MethodInfo2
import com.zendeno.integrations.serialization.ProfilerSerializerFactory
import com.zendeno.integrations.serialization.SerializerClasses
import com.zendeno.integrations.serialization.SerializerConfig

class ClassSerializerFactory(config: SerializerConfig) : ProfilerSerializerFactory(config) {
    companion object {
        @JvmStatic
        fun createConfig(): SerializerClasses = SerializerClasses(
                ClassSerializerFactory::class.java,
                ClassData::class.java,
                MethodInfo2::class.java
        )
    }

    /**
     * Matching uses Class equality, so a subclass of ClassData or MethodInfo2 does not match and
     * falls through to the base factory.
     */
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> {
        return when (type) {
            ClassData::class.java -> ClassDescriptorSerializer()
            MethodInfo2::class.java -> MethodDescriptorSerializer()
            else -> super.makeSerializer(kryo, type)
        }
    }
}
