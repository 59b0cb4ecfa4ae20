package com.zendeno.frontend.datarequest

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.heap2.ClassRecord

/**
 * 类描述符序列化器
 * 将 ClassRecord 转换为 ClassDescriptor 并使用 Kryo 序列化
 */
class ClassDescriptorSerializer : Serializer<ClassRecord>() {
    /**
     * Reading is not supported here, so a ClassRecord can be written by this serializer but never
     * read back through it.
     */
    override fun read(kryo: Kryo, input: Input, type: Class<ClassRecord>): ClassRecord {
        throw UnsupportedOperationException("not implemented")
    }


     /**
      * The ClassRecord itself is never written. Only the descriptor converted from it goes to the
      * stream, so the bytes have the descriptor's layout.
      */
     fun writeDescriptor(kryo: Kryo, out: Output, classDesc: ClassRecord) {
        // 将ClassDesc转换为ClassDescriptor并获取其序列化器
        val descriptor = ClassDescriptorConverter.convertClassDescriptor(classDesc)
        // The serializer is looked up by the descriptor's runtime class. That class must be
        // registered with this Kryo instance, or getRegistration throws.
        val serializer: Serializer<Any?> = kryo.getRegistration(descriptor.javaClass).serializer
        serializer.write(kryo, out, descriptor)
    }

    /**
     * This delegates to writeDescriptor, so every ClassRecord is written through the converted
     * descriptor.
     */
    override fun write(kryo: Kryo, output: Output, o: ClassRecord) {
        writeDescriptor(kryo, output, o)
    }
}
