/*
 * Converts heap-side class and call records into descriptor objects, keeping one class descriptor
 * per class id. Repeated lookups of the same class therefore return the cached instance, while a
 * null class maps to the shared UNKNOWN descriptor without being cached.
 */
package com.zendeno.frontend.commands

import com.zendeno.core.heap.CallInfo
import com.zendeno.core.heap.ClassDescriptor2
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

class DescriptorCache {

    private val descriptorsById = TLongObjectHashMap<ClassDescriptor>()

    fun getClassDescriptor(ci: ClassDescriptor2?): ClassDescriptor {
        if (ci == null) {
            return ClassDescriptor.UNKNOWN
        }
        // On a cache miss, the descriptor is built from the class id, name, details and attributes
        // and then stored for later calls.
        var descr = descriptorsById[ci.id]
        if (descr == null) {
            descr = createClassDescriptor(ci)
            descriptorsById.put(descr.id, descr)
        }
        return descr
    }

    /**
     * The method's class goes through the cache, so many methods of one class share a descriptor.
     */
    fun toMethodDescriptor(call: CallInfo): MethodDescriptor {
        return MethodDescriptor(
                call.methodId,
                call.methodName,
                call.methodSignature,
                getClassDescriptor(call.declaringClass)
        )
    }

    private fun createClassDescriptor(ci: ClassDescriptor2?): ClassDescriptor {
        if (ci == null) {
            return ClassDescriptor.UNKNOWN
        }
        return ClassDescriptor(ci.id, ci.name, ci.getDetails(), ci.getAttributes())
    }
}
