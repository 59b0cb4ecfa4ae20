/*
 * Turns core ClassData into the ClassDescriptor form used by integrations, field by field.
 */
package com.zendeno.frontend.ide2

import com.zendeno.core.calltree.ClassData
import com.zendeno.integrations.data.ClassDescriptor

/**
 * Null input yields the shared ClassDescriptor.UNKNOWN constant instead of null, so callers always
 * receive a descriptor.
 */
private fun buildClassDescriptor(classData: ClassData?): ClassDescriptor =
        if (classData == null) {
            ClassDescriptor.UNKNOWN
        } else {
            val id = classData.classId
            val name = classData.className
            val size = classData.instanceSize
            val loaded = classData.isLoadedFlag
            ClassDescriptor(id, name, size, loaded)
        }

fun toClassDescriptor(classData: ClassData?): ClassDescriptor = buildClassDescriptor(classData)
