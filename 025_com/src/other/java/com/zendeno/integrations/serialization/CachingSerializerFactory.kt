/*
 * Picks a Kryo serializer by exact type match. File gets FileSerializer, ClassDescriptor and
 * MethodDescriptor get id-tracking serializers, and any other type falls back to
 * AnnotatedFieldSerializer. The written-id sets and read caches are fields of the factory, so
 * every serializer it makes for one descriptor type shares them, while separate factories keep
 * separate state.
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

/** Serializer factory that tracks written ids and caches read descriptors by id. */
open class CachingSerializerFactory(protected val config: SerializerConfig) : SerializerFactory {

    /**
     * The written-id sets are protected so subclasses can reach them, while the read caches stay
     * private.
     */
    protected val writtenClassIds = TLongHashSet()
    protected val writtenMethodIds = TLongHashSet()

    private val readClassDescriptors = TLongObjectHashMap<ClassDescriptor>()
    private val readMethodDescriptors = TLongObjectHashMap<MethodDescriptor>()

    /**
     * Classes are compared with equality, so a subclass of a descriptor falls through to the
     * annotated-field branch.
     */
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> =
        when (type) {
            File::class.java -> FileSerializer()
            ClassDescriptor::class.java ->
                IdObjectSerializer(
                    kryo,
                    type,
                    config,
                    writtenClassIds,
                    readClassDescriptors,
                    ClassDescriptor.UNKNOWN,
                )
            MethodDescriptor::class.java ->
                MethodDescriptorSerializer(
                    kryo,
                    config,
                    writtenMethodIds,
                    readMethodDescriptors,
                    MethodDescriptor.UNKNOWN,
                )
            else -> AnnotatedFieldSerializer(kryo, type, config)
        }
}
