/*
 * A Kryo serializer for ClassDescriptor2 that can only write. It converts each value through the
 * DescriptorConverter and delegates to whatever serializer Kryo has registered for the converted
 * class. Reading throws UnsupportedOperationException, so data written this way cannot be read
 * back as ClassDescriptor2 through this serializer.
 */
package com.zendeno.frontend.commands

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.heap.ClassDescriptor2

class DescriptorSerializer(private val converter: DescriptorConverter) : Serializer<ClassDescriptor2>() {

    override fun read(
        kryo: Kryo,
        input: Input,
        type: Class<ClassDescriptor2>
    ): ClassDescriptor2 {
        throw UnsupportedOperationException("not implemented")
    }

    override fun write(kryo: Kryo, output: Output, classInfo: ClassDescriptor2) {
        // Written in the form of the converted integrations descriptor
        val descriptor = converter.convert(classInfo)
        val registration = kryo.getRegistration(descriptor::class.java)
        // The cast lets the registered serializer accept the converted descriptor without knowing
        // its concrete type here.
        val serializer = registration.serializer as Serializer<Any>
        serializer.write(kryo, output, descriptor)
    }
}
