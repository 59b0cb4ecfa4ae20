/*
 * Kryo serializer that writes a call record as the method descriptor built by the shared cache,
 * handing the actual bytes to whatever serializer Kryo has registered for the descriptor class.
 * Reading is not supported and always throws.
 */
package com.zendeno.frontend.commands

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.heap.CallInfo

internal class MethodDescriptorSerializer(private val descriptorCache: DescriptorCache) : Serializer<CallInfo>() {

    override fun read(kryo: Kryo, input: Input, type: Class<out CallInfo?>): CallInfo {
        throw UnsupportedOperationException("not implemented")
    }

    override fun write(kryo: Kryo, output: Output, value: CallInfo) {
        val mi = descriptorCache.toMethodDescriptor(value)
        val registration = kryo.getRegistration(mi.javaClass)
        registration.serializer.write(kryo, output, mi)
    }
}
