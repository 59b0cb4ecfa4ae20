/*
 * Serializes a profiler method reference by converting it to a MethodDescriptor and handing that
 * to the serializer Kryo has registered for MethodDescriptor. The declaring class is converted
 * once per class id and then reused from a per-instance cache. Repeated methods of one class
 * therefore share one ClassDescriptor object. A null declaring class becomes
 * ClassDescriptor.UNKNOWN and is never cached.
 */
package com.zendeno.frontend.ide

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.model.MethodRef as CallNode
import com.zendeno.core.model.ClassInfo
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

class MethodDescriptorSerializer : Serializer<CallNode>() {

    // Class descriptors already built, keyed by class id
    private val descriptorCache = TLongObjectHashMap<ClassDescriptor>()

    override fun read(kryo: Kryo, input: Input, type: Class<CallNode>): CallNode {
        throw UnsupportedOperationException("not implemented")
    }

    private fun cachedClassDescriptor(classInfo: ClassInfo?): ClassDescriptor {
        if (classInfo == null) {
            return ClassDescriptor.UNKNOWN
        }

        // On a miss the descriptor is built and stored, so later methods of the same class reuse
        // that object.
        var descriptor = descriptorCache.get(classInfo.id)
        if (descriptor == null) {
            descriptor = toClassDescriptor(classInfo)
            descriptorCache.put(descriptor.id, descriptor)
        }
        return descriptor
    }

    override fun write(kryo: Kryo, output: Output, methodDesc: CallNode) {
        val methodDescriptor = MethodDescriptor(
            methodDesc.id,
            methodDesc.methodName,
            methodDesc.methodSignature,
            cachedClassDescriptor(methodDesc.declaringClassInfo)
        )

        // The bytes written are whatever the serializer registered for MethodDescriptor produces,
        // so that registration decides the output format.
        val registration = kryo.getRegistration(methodDescriptor.javaClass)
        val serializer = registration.serializer as Serializer<MethodDescriptor>
        serializer.write(kryo, output, methodDescriptor)
    }
}
