/*
 * Serializes a FrameRef by building an equivalent MethodDescriptor and writing it with the
 * serializer Kryo has for that type. Class descriptors are converted once per class id and then
 * reused from a map held by the serializer instance.
 */
package com.zendeno.frontend.datarequest

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.FrameRef
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

internal class MethodDescriptorSerializer : Serializer<FrameRef>() {

    override fun read(kryo: Kryo, input: Input, type: Class<FrameRef?>): FrameRef? {
        return readDescriptor(kryo, input, type)
    }

    internal fun readDescriptor(kryo: Kryo, input: Input, type: Class<FrameRef?>): FrameRef? {
        throw UnsupportedOperationException("not implemented")
    }

    /**
     * A null record maps to UNKNOWN without touching the cache. Otherwise the cache is checked by
     * id, and on a miss the record is converted and stored.
     */
    private fun lookupClassDescriptor(classDesc: ClassRecord?): ClassDescriptor {
        if (classDesc == null) {
            return ClassDescriptor.UNKNOWN
        }

        val hit = classDescriptorsById.get(classDesc.id)
        if (hit != null) {
            return hit
        }

        val result = convertClassDescriptor(classDesc)
        // The result's id is copied from classDesc.id, so later lookups with the same record id
        // hit this entry.
        classDescriptorsById.put(result.id, result)
        return result
    }

    /**
     * Holds one descriptor for each class id this instance has seen, and entries are never
     * removed.
     */
    private val classDescriptorsById = TLongObjectHashMap<ClassDescriptor>()

    override fun write(kryo: Kryo, output: Output, methodDesc: FrameRef) {
        writeDescriptor(kryo, output, methodDesc)
    }

    /**
     * Writes a MethodDescriptor in place of the FrameRef, using whatever serializer Kryo has
     * registered for MethodDescriptor.
     */
    internal fun writeDescriptor(kryo: Kryo, out: Output, methodDesc: FrameRef) {
        val methodDescriptor = MethodDescriptor(
            methodDesc.id,
            methodDesc.methodName,
            methodDesc.methodSignature,
            lookupClassDescriptor(methodDesc.classDesc)
        )
        // Delegating to MethodDescriptor's registered serializer gives the FrameRef the same wire
        // form as a plain MethodDescriptor.
        val registration = kryo.getRegistration(methodDescriptor.javaClass)
        val serializer = registration.serializer as Serializer<MethodDescriptor>
        serializer.write(kryo, out, methodDescriptor)
    }
}
