/*
 * Turns a heap ClassRecord into a ClassDescriptor by copying its id, name, interface and array
 * flags, and gives ClassDescriptor.UNKNOWN for a null record.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.core.heap2.ClassRecord
import com.zendeno.integrations.data.ClassDescriptor

fun convertClassDescriptor(classDesc: ClassRecord?): ClassDescriptor {
    return convertNullableClassDescriptor(classDesc)
}

private fun convertNullableClassDescriptor(classDesc: ClassRecord?): ClassDescriptor {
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
