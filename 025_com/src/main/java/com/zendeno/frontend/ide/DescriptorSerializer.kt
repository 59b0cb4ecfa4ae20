/*
 * Kryo serializer for ClassInfo that writes a value by converting it with toClassDescriptor and
 * handing the result to the serializer Kryo has registered for that descriptor's class; reading
 * always throws.
 */
package com.zendeno.frontend.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.model.ClassInfo
import com.zendeno.integrations.data.ClassDescriptor

internal class DescriptorSerializer : Serializer<ClassInfo>() {
    override fun write(
        kryo: Kryo,
        out: Output,
        classDesc: ClassInfo,
    ) {
        // The serializer is looked up by the runtime class of the converted value, so the written
        // bytes are exactly what that descriptor's serializer produces for d.
        val d = toClassDescriptor(classDesc)
        @Suppress("UNCHECKED_CAST")
        val ser = kryo.getRegistration(d.javaClass).serializer as com.esotericsoftware.kryo.Serializer<ClassDescriptor>
        ser.write(kryo, out, d)
    }

    override fun read(
        kryo: Kryo,
        input: Input,
        type: Class<ClassInfo>,
    ): ClassInfo {
        // Only writing is supported.
        throw UnsupportedOperationException("not implemented")
    }
}
