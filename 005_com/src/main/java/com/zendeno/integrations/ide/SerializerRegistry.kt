/*
 * Chooses a Kryo serializer per class: files as paths, class and method descriptors by id with
 * caching, and everything else through annotated field serialization.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap
import gnu.trove.set.hash.TLongHashSet
import java.io.File

open class SerializerRegistry(protected val context: SerializerConfig) : SerializerFactory {

    /**
     * The id sets and descriptor maps live as long as this registry, so every serializer it makes
     * for a descriptor type shares one history of sent and received ids.
     */
    protected val classIds = TLongHashSet()
    protected val methodIds = TLongHashSet()
    private val classDescriptors = TLongObjectHashMap<ClassDescriptor>()
    private val methodDescriptors = TLongObjectHashMap<MethodDescriptor>()

    override fun makeSerializer(kryo: Kryo, type: Class<*>): Serializer<*> {
        return when (type) {
            File::class.java -> FileSerializer()
            ClassDescriptor::class.java -> IdObjectSerializer<ClassDescriptor>(
                kryo, type as Class<ClassDescriptor>, context,
                classIds, classDescriptors, ClassDescriptor.UNKNOWN
            )
            MethodDescriptor::class.java -> MethodDescriptorSerializer(
                kryo, context, methodIds, methodDescriptors, MethodDescriptor.UNKNOWN
            )
            else -> AnnotatedFieldSerializer(kryo, type, context)
        }
    }

}
