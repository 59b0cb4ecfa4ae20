/*
 * Serializes MethodNode objects using the base container layout plus three Long fields, count,
 * value and selfValue, named c, v and s. The base class calls addElements while building the
 * descriptor and encodeElements after writing the descriptor reference. While reading, it calls
 * decodeElement for every index it does not handle itself, then calls createObject. The three
 * private fields carry the decoded numbers from decodeElement to createObject, so both calls must
 * run in that order on the same instance.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.SerializationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

class MethodNodeSerializer<T : Any?>(
    tSerializer: KSerializer<T>
) : PolymorphicMethodDescriptorContainerSerializer<T, MethodNode<T>>(tSerializer) {
    companion object {
        /**
         * These resolve to indices 2, 3 and 4, after the base ID (0) and descriptor (1) slots.
         * protoAnnotations adds one, giving proto numbers 3, 4 and 5.
         */
        private const val COUNT_INDEX = FIRST_FIELD_INDEX
        private const val VALUE_INDEX = COUNT_INDEX + 1
        private const val SELF_VALUE_INDEX = VALUE_INDEX + 1
    }

    /**
     * These hold the values from the most recent decodeElement calls until createObject copies
     * them into the new node.
     */
    private var count: Long = 0L
    private var value: Long = 0L
    private var selfValue: Long = 0L

    override fun addElements(builder: ClassSerialDescriptorBuilder) {
        builder.element("c", Long.serializer().descriptor, protoAnnotations(COUNT_INDEX))
        builder.element("v", Long.serializer().descriptor, protoAnnotations(VALUE_INDEX))
        builder.element("s", Long.serializer().descriptor, protoAnnotations(SELF_VALUE_INDEX))
    }

    override fun encodeElements(encoder: CompositeEncoder, value: MethodNode<T>) {
        encoder.encodeLongElement(descriptor, COUNT_INDEX, value.count)
        encoder.encodeLongElement(descriptor, VALUE_INDEX, value.value)
        encoder.encodeLongElement(descriptor, SELF_VALUE_INDEX, value.selfValue)
    }

    override fun decodeElement(descriptor: SerialDescriptor, index: Int, decoder: CompositeDecoder) {
        when (index) {
            COUNT_INDEX -> {
                count = decoder.decodeLongElement(descriptor, index)
            }
            VALUE_INDEX -> {
                value = decoder.decodeLongElement(descriptor, index)
            }
            SELF_VALUE_INDEX -> {
                selfValue = decoder.decodeLongElement(descriptor, index)
            }
            else -> throw SerializationException("Unexpected index $index")
        }
    }

    /**
     * The base class passes either the decoded descriptor or the one looked up by ID. It is cast
     * to T for the constructor, then the buffered counters are copied in.
     */
    override fun createObject(methodDescriptor: MethodDescriptor): MethodNode<T> = MethodNode(methodDescriptor as T).apply {
        count = this@MethodNodeSerializer.count
        value = this@MethodNodeSerializer.value
        selfValue = this@MethodNodeSerializer.selfValue
    }

}
