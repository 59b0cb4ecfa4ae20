/*
 * Write-only Kryo serializer that replaces each MethodInfo2 with an equivalent MethodDescriptor,
 * then hands it to the serializer Kryo has registered for MethodDescriptor. Reading is not
 * supported, so data must be read back as MethodDescriptor. Converted class descriptors are cached
 * per serializer instance by class id and never cleared, so methods of the same class share a
 * single descriptor.
 */
package com.zendeno.frontend.ide2

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.calltree.ClassData
import com.zendeno.core.calltree.MethodInfo2
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

class MethodDescriptorSerializer : Serializer<MethodInfo2>() {
    // Class descriptors by class id, so each class is converted only once
    private val descriptorCache = TLongObjectHashMap<ClassDescriptor>()

    override fun read(kryo: Kryo, input: Input, type: Class<MethodInfo2>): MethodInfo2 {
        throw UnsupportedOperationException("not implemented")
    }

    private fun lookupClassDescriptor(classData: ClassData?): ClassDescriptor {
        if (classData == null) {
            return ClassDescriptor.UNKNOWN
        }
        // The lookup uses classData.classId while the put uses descriptor.id; toClassDescriptor
        // copies classId into id, so both use the same key. Null class data returns UNKNOWN and is
        // not cached.
        var descriptor = descriptorCache[classData.classId]
        if (descriptor == null) {
            descriptor = toClassDescriptor(classData)
            descriptorCache.put(descriptor.id, descriptor)
        }
        return descriptor
    }

    override fun write(kryo: Kryo, out: Output, methodDesc: MethodInfo2) {
        val methodDescriptor = MethodDescriptor(
                methodDesc.methodId,
                methodDesc.methodName,
                methodDesc.methodSignature,
                lookupClassDescriptor(methodDesc.classDesc)
        )
        // Calling the registered serializer directly writes only the descriptor's fields, with no
        // class header or reference marker before them.
        val registration = kryo.getRegistration(methodDescriptor.javaClass)
        registration.serializer.write(kryo, out, methodDescriptor)
    }
}
