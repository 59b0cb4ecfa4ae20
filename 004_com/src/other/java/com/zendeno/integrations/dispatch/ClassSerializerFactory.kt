/*
 * Chooses the Kryo serializer for each requested type. File uses FileSerializer, the two
 * descriptor types use ID-deduplicating serializers, and anything else falls back to
 * AnnotatedFieldSerializer. This factory owns the per-kind caches, so every descriptor serializer
 * it creates for one kind shares the same sent and received state.
 */
package com.zendeno.integrations.dispatch

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet

import java.io.File

/**
 * A serializer factory that uses the IdObjectSerializer for ClassDescriptor and MethodDescriptor.
 */
internal open class ClassSerializerFactory(private val config: SerializerConfig) : SerializerFactory {
    /**
     * These hold the IDs already sent; any later write of such an ID becomes a bare reference.
     */
    private val writtenClassIds = TLongHashSet()
    private val writtenMethodIds = TLongHashSet()

    /**
     * These map each ID to the descriptor already received, which is how bare references are
     * turned back into objects on read.
     */
    private val classDescriptors = TLongObjectHashMap<ClassDescriptor>()
    private val methodDescriptors = TLongObjectHashMap<MethodDescriptor>()

    /**
     * These accessors let subclasses reach the shared sent-ID state and the configuration.
     */
    protected fun getWrittenClassIds() = writtenClassIds

    protected fun getWrittenMethodIds() = writtenMethodIds

    protected fun getConfig() = config

    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> = when (type) {
        File::class.java -> FileSerializer()
        ClassDescriptor::class.java -> IdObjectSerializer(kryo, type as Class<ClassDescriptor>, config, writtenClassIds,
                classDescriptors, ClassDescriptor.UNKNOWN)
        MethodDescriptor::class.java -> MethodDescriptorSerializer(kryo, config, writtenMethodIds, methodDescriptors, MethodDescriptor.UNKNOWN)
        else -> AnnotatedFieldSerializer(kryo, type as Class<Any>, config)
    }
}
