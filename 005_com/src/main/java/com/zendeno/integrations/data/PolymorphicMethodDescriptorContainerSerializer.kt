/*
 * Defines a shared serial layout for objects that hold a method descriptor: element 0 is an ID,
 * element 1 is a full MethodDescriptor (both optional), and subclass elements follow from
 * FIRST_FIELD_INDEX. Writing converts the held descriptor with methodDescriptorConverter and lets
 * MethodDescriptorSerializer choose between the full form and the ID. Reading collects whichever
 * of the two arrived and passes every other index to the subclass decodeElement. It then resolves
 * the descriptor and calls createObject. Subclasses supply the four abstract hooks and number
 * their elements from the protected index constant.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

abstract class PolymorphicMethodDescriptorContainerSerializer<T : Any?, U : PolymorphicMethodDescriptorContainer<T>>(
    val descriptorSerializer: KSerializer<T>
) : KSerializer<U> {
    companion object {
        private const val DEBUG = false
        private const val ID_INDEX = 0
        private const val DESCRIPTOR_INDEX = ID_INDEX + 1
        /**
         * Subclass indices start at 2 so they never collide with the ID and descriptor slots.
         */
        protected const val FIRST_FIELD_INDEX = DESCRIPTOR_INDEX + 1
    }

    protected abstract fun addElements(builder: ClassSerialDescriptorBuilder)
    protected abstract fun encodeElements(encoder: CompositeEncoder, value: U)
    protected abstract fun decodeElement(descriptor: SerialDescriptor, index: Int, decoder: CompositeDecoder)
    protected abstract fun createObject(methodDescriptor: MethodDescriptor): U

    protected open val idName: String
        get() = "id"

    /**
     * The descriptor is rebuilt on every access. Subclass elements are appended after the two base
     * elements, so their element positions must match indices counted from FIRST_FIELD_INDEX.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("methodNode") {
            element(idName, Long.serializer().descriptor, protoAnnotations(ID_INDEX), true)
            element("d", MethodDescriptor.generatedSerializer().descriptor, protoAnnotations(DESCRIPTOR_INDEX), true)
            addElements(this)
        }

    override fun serialize(encoder: Encoder, value: U) {
        encoder.encodeStructure(descriptor) {
            // The converter turns whatever the container holds into a MethodDescriptor. The cast
            // to IdObject then supplies the ID written on repeat occurrences.
            val methodDescriptor = value.methodDescriptor.let(methodDescriptorConverter)
            // A descriptor is written in full only once, later occurrences refer to it by ID
            if (MethodDescriptorSerializer.registerWrittenValue(methodDescriptor as IdObject)) {
                encodeSerializableElement(descriptor, DESCRIPTOR_INDEX, MethodDescriptor.generatedSerializer(), methodDescriptor)
            } else {
                encodeLongElement(descriptor, ID_INDEX, methodDescriptor.id)
            }

            // Subclass fields are written after the descriptor reference, inside the same
            // structure.
            encodeElements(encoder = this, value = value)
        }
    }

    override fun deserialize(decoder: Decoder): U {
        // The descriptor is read once into a local, so the decoding loop works against a single
        // built instance.
        val descriptor = descriptor
        var methodDescriptor: MethodDescriptor? = null
        var id: Long? = null

        decoder.decodeStructure(descriptor) {
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    ID_INDEX -> {
                        id = decodeLongElement(descriptor, index)
                    }
                    DESCRIPTOR_INDEX -> {
                        methodDescriptor = decodeSerializableElement(descriptor, index, MethodDescriptor.generatedSerializer())
                    }
                    else -> decodeElement(descriptor, index, this)
                }
            }
        }

        val foundId = id
        when {
            // An ID takes precedence. If both an ID and a full descriptor were decoded, the result
            // of getById replaces the inline one. With only a descriptor, the decoded value is
            // kept.
            foundId != null -> methodDescriptor = MethodDescriptorSerializer.getById(foundId)
            methodDescriptor == null -> throw SerializationException("Deserialization error: neither ID nor method descriptor were found")
        }

        // This line is reached only when an ID was found or a descriptor was decoded, because the
        // branch above throws otherwise.
        return createObject(methodDescriptor!!)
    }



}
