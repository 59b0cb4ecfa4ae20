/*
 * Registers custom Kryo serializers for the core ClassInfo and MethodInfo types.
 * createRegistration lists the registrar class together with those two types. makeSerializer hands
 * ClassInfo to ClassDescriptorSerializer and MethodInfo to MethodDescriptorSerializer, and defers
 * every other type to the base registry.
 */
package com.zendeno.frontend.descriptors

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.MethodInfo
import com.zendeno.integrations.ide.SerializerClasses
import com.zendeno.integrations.ide.SerializerConfig
import com.zendeno.integrations.ide.SerializerRegistry

class DescriptorRegistrar(config: SerializerConfig) : SerializerRegistry(config) {

    companion object {
        @JvmStatic
        fun createRegistration(): SerializerClasses =
            SerializerClasses(
                DescriptorRegistrar::class.java,
                ClassInfo::class.java,
                MethodInfo::class.java,
            )
    }

    /**
     * Each call constructs a new serializer instance.
     */
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> = when (type) {
        ClassInfo::class.java -> ClassDescriptorSerializer()
        MethodInfo::class.java -> MethodDescriptorSerializer()
        else -> super.makeSerializer(kryo, type)
    }
}
