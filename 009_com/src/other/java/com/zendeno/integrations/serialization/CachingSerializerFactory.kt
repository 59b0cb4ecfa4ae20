/*
 * Chooses a Kryo serializer for each class. File and FilePath use FilePathSerializer, and
 * ClassDescriptor and MethodDescriptor get id-deduplicating serializers. Every other type gets a
 * ReflectiveSerializer with the shared context. The id sets and caches are fields of the factory,
 * so all serializers it makes for one descriptor type share the same dedupe state.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.FilePath
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet
import java.io.File

open class CachingSerializerFactory(protected val context: SerializationContext) : SerializerFactory {
    protected val classIds = TLongHashSet()
    protected val methodIds = TLongHashSet()

    /**
     * Map ids to descriptors already decoded, so that later id-only references can be resolved.
     */
    private val classDescriptors = TLongObjectHashMap<ClassDescriptor>()
    private val methodDescriptors = TLongObjectHashMap<MethodDescriptor>()

    @Suppress("UNCHECKED_CAST")
    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> {
        return when (type) {
            File::class.java -> FilePathSerializer()
            FilePath::class.java -> FilePathSerializer()
            // UNKNOWN is returned on read when an id arrives that was never cached.
            ClassDescriptor::class.java -> IdObjectSerializer(
                kryo,
                type as Class<ClassDescriptor>,
                this.context,
                this.classIds,
                this.classDescriptors,
                ClassDescriptor.UNKNOWN
            )
            MethodDescriptor::class.java -> MethodDescriptorSerializer(
                kryo,
                this.context,
                this.methodIds,
                this.methodDescriptors,
                MethodDescriptor.UNKNOWN
            )
            else -> ReflectiveSerializer(kryo, type as Class<Any>, this.context)
        }
    }
}
