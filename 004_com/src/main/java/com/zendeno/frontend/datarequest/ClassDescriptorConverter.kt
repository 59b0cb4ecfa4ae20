package com.zendeno.frontend.datarequest

import com.zendeno.core.events.ClassDesc
import com.zendeno.integrations.data.ClassDescriptor

fun convertClassDescriptor(classDesc: ClassDesc?): ClassDescriptor {
    return convertNullableClassDescriptor(classDesc)
}

/**
 * A null class descriptor becomes ClassDescriptor.UNKNOWN instead of null, so callers always get a
 * value.
 */
private fun convertNullableClassDescriptor(classDesc: ClassDesc?): ClassDescriptor {
    return if (classDesc == null) {
        ClassDescriptor.UNKNOWN
    } else {
        ClassDescriptor(
            classDesc.id,
            classDesc.className,
            classDesc.isInterface,
            classDesc.isArray
        )
    }
}
