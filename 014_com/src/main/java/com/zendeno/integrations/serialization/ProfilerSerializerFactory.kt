/*
 * Picks a Kryo serializer by type: File gets FileSerializer, ClassDescriptor and MethodDescriptor
 * get identity serializers, and every other type gets AnnotationAwareSerializer. KryoConnection
 * builds one factory per Kryo instance, so these id sets and read maps belong to that instance and
 * all its descriptor serializers.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet
import java.io.File

open class ProfilerSerializerFactory(protected val config: SerializerConfig) : SerializerFactory {

    /**
     * These written-id sets are protected, so subclasses can reach them.
     */
    protected val writtenClassIds = TLongHashSet()
    protected val writtenMethodIds = TLongHashSet()
    private val readClassDescriptors = TLongObjectHashMap<ClassDescriptor>()
    private val readMethodDescriptors = TLongObjectHashMap<MethodDescriptor>()

    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> =
            when (type) {
                File::class.java -> FileSerializer()
                ClassDescriptor::class.java -> IdentitySerializer(kryo, type, config, writtenClassIds, readClassDescriptors, ClassDescriptor.UNKNOWN)
                MethodDescriptor::class.java -> MethodDescriptorSerializer(kryo, config, writtenMethodIds, readMethodDescriptors, MethodDescriptor.UNKNOWN)
                else -> AnnotationAwareSerializer<Any>(kryo, type, config)
            }
}
