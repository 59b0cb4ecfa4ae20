/*
 * Chooses Kryo serializers for integration messages: ClassDescriptor and CallInfo get their own
 * serializers, which share one DescriptorCache, and every other type goes to the base factory.
 */
package com.zendeno.frontend.commands

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.zendeno.core.heap.CallInfo
import com.zendeno.core.heap.ClassDescriptor
import com.zendeno.integrations.serialization.CachingSerializerFactory
import com.zendeno.integrations.serialization.ChannelConfig
import com.zendeno.integrations.serialization.SerializationContext

internal class IntegrationSerializers(context: SerializationContext): CachingSerializerFactory(context)
{
    
    /**
     * There is one cache for each factory instance, and the same cache is handed to both custom
     * serializers.
     */
    private val converter = DescriptorCache()
    
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*>
    {
        return when (type) {
            ClassDescriptor::class.java -> DescriptorSerializer(converter)
            CallInfo::class.java -> MethodDescriptorSerializer(converter)
            else -> super.makeSerializer(kryo, type)
        }
    }
    
    companion object RegistryFactory
    {
        
        // Builds a ChannelConfig that names this factory class together with the two types it
        // serializes specially.
        @JvmStatic
        fun createRegistry() =
            ChannelConfig(IntegrationSerializers::class.java, ClassDescriptor::class.java, CallInfo::class.java)
        
    }
    
}
