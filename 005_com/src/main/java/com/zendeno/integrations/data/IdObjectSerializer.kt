/*
 * Encodes IdObject values so that each id's full value is written once and later occurrences emit
 * only the id. Decoding caches every full value by id and resolves id-only entries from that
 * cache, falling back to unknownObject. Both caches live on the serializer instance and persist
 * across calls, so a full value must be read before any reference to its id. Subclasses supply the
 * delegate serializer and the fallback, and may adjust decoded values.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

abstract class IdObjectSerializer<T : IdObject> : KSerializer<T> {
    companion object {
        private const val VALUE_INDEX = 0
        private const val ID_INDEX = 1

        private const val DEBUG = false
    }

    /**
     * Ids already written in full; they stay here until invalidateWrittenIds removes them.
     */
    private val writtenIds = mutableSetOf<Long>()
    private val readObjects = mutableMapOf<Long, T>()

    protected abstract val delegate: KSerializer<T>
    protected abstract val unknownObject: T

    /**
     * Removed ids get their full value written again on the next serialize.
     */
    fun invalidateWrittenIds(ids: Collection<Long>) {
        writtenIds.removeAll(ids)
    }

    fun registerWrittenValue(value: T): Boolean {
        return writtenIds.add(value.id)
    }

    fun getById(id: Long): T {
        return readObjects[id] ?: unknownObject
    }

    // Either the full value or only the id of an already written value is present
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(delegate.descriptor.serialName) {
            element("v", delegate.descriptor, isOptional = true)
            element("id", Long.serializer().descriptor, isOptional = true)
        }

    override fun serialize(encoder: Encoder, value: T) {
        val composite = encoder.beginStructure(descriptor)
        when {
            // Example: the first value with id 5 is added and written under "v"; a second one
            // finds 5 present and writes only "id".
            registerWrittenValue(value) -> {
                composite.encodeSerializableElement(descriptor, VALUE_INDEX, delegate, value)
            }
            else -> {
                composite.encodeLongElement(descriptor, ID_INDEX, value.id)
            }
        }
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): T {
        var obj: T? = null
        var id: Long? = null
        decoder.beginStructure(descriptor).run {
            while (true) {
                val index = decodeElementIndex(descriptor)
                when (index) {
                    VALUE_INDEX -> obj = decodeValue(index)
                    ID_INDEX -> id = decodeLongElement(descriptor, index)
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw SerializationException("Unexpected index $index")
                }
            }
            endStructure(descriptor)
        }
        // A decoded full value wins; with neither element decoded, this throws.
        return obj ?: getById(id ?: throw SerializationException("Deserialization error: id=$id value=$obj"))
    }

    private fun CompositeDecoder.decodeValue(index: Int): T {
        return postProcessObject(decodeSerializableElement(descriptor, index, delegate)).also {
            // A later full value with the same id replaces the cached one.
            readObjects[it.id] = it
        }
    }

    protected open fun postProcessObject(value: T): T = value
}
