/*
 * Writes a MethodInfo to Kryo by converting it into a MethodDescriptor and passing that to the
 * serializer registered for MethodDescriptor. Class descriptors are memoized in a per-instance
 * map, so methods of the same class can share one ClassDescriptor object.
 */
package com.zendeno.frontend.descriptors

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.MethodInfo
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

class MethodDescriptorSerializer : Serializer<MethodInfo>() {

    // Class descriptors by class id, reused across written methods
    private val descriptorCache = TLongObjectHashMap<ClassDescriptor>()

    override fun write(kryo: Kryo, output: Output, obj: MethodInfo) {
        val descriptor = MethodDescriptor(
            obj.id,
            obj.methodName,
            obj.methodSignature,
            cachedClassDescriptor(obj.classInfo),
        )
        // The output uses the format of the serializer Kryo has registered for MethodDescriptor,
        // so that class must be registered, or getRegistration fails.
        kryo.getRegistration(descriptor::class.java).serializer.write(kryo, output, descriptor)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<MethodInfo>): MethodInfo {
        throw UnsupportedOperationException("not implemented")
    }

    /**
     * Null class info maps to UNKNOWN without touching the cache. Otherwise, on a miss, the
     * ClassInfo is converted through toClassDescriptor and the result is stored in the cache under
     * its id.
     */
    private fun cachedClassDescriptor(classInfo: ClassInfo?): ClassDescriptor = when (classInfo) {
        null -> ClassDescriptor.UNKNOWN
        else -> descriptorCache
            .get(classInfo.classId)
            ?: classInfo
                .toClassDescriptor()
                .also { descriptorCache.put(it.id, it) }
    }
}
