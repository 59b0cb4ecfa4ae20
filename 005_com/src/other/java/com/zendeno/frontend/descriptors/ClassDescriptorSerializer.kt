/*
 * Kryo serializer that writes a `ClassInfo` by converting it to a descriptor. It then delegates to
 * whichever serializer Kryo has registered for that descriptor's class.
 */
package com.zendeno.frontend.descriptors

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.model.ClassInfo

class ClassDescriptorSerializer : Serializer<ClassInfo>() {

    override fun write(kryo: Kryo, output: Output, value: ClassInfo) {
        val descriptor = toClassDescriptor(value)
        // The descriptor's runtime class chooses the serializer, so the output holds the
        // descriptor's fields rather than those of `ClassInfo`.
        val registration = kryo.getRegistration(descriptor.javaClass)
        @Suppress("UNCHECKED_CAST")
        val serializer = registration.serializer as Serializer<Any>
        serializer.write(kryo, output, descriptor)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<ClassInfo>): ClassInfo {
        throw UnsupportedOperationException("not implemented")
    }
}
