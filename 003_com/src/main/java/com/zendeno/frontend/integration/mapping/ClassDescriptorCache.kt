/*
 * Turns core model class and method references into integration descriptors. Class descriptors are
 * cached by their long id, so a class is built once per cache instance. Method descriptors are
 * built fresh on every call, but their declaring class goes through the same cache, so methods of
 * one class share one descriptor.
 */
package com.zendeno.frontend.integration.mapping

import com.zendeno.core.model.ClassDescriptor2
import com.zendeno.core.model.MethodRef
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import gnu.trove.map.hash.TLongObjectHashMap

class ClassDescriptorCache {
    private val classCache = TLongObjectHashMap<ClassDescriptor>()

    fun getClassDescriptor(classInfo: ClassDescriptor2?): ClassDescriptor {
        // A null class gives UNKNOWN and is never stored in the cache.
        if (classInfo == null) return ClassDescriptor.UNKNOWN
        return classCache[classInfo.id()] ?: createClassDescriptor(classInfo).also {
            // The key is the new descriptor's id, which createClassDescriptor copies from
            // classInfo.id(), so later lookups for that class hit.
            classCache.put(it.id, it)
        }
    }

    fun getMethodDescriptor(method: MethodRef): MethodDescriptor {
        return MethodDescriptor(
            method.id(),
            method.methodName,
            method.methodSignature,
            getClassDescriptor(method.declaringClass())
        )
    }

    private fun createClassDescriptor(classInfo: ClassDescriptor2?): ClassDescriptor {
        if (classInfo == null) return ClassDescriptor.UNKNOWN
        return ClassDescriptor(
            classInfo.id(),
            classInfo.name(),
            classInfo.loaderInfo(),
            classInfo.sourceInfo(),
            classInfo.moduleInfo()
        )
    }
}
