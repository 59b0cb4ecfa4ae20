/*
 * Converts a possibly null ClassInfo into a ClassDescriptor, copying its id, name, index and
 * tracked flag, or returns ClassDescriptor.UNKNOWN for null.
 */
package com.zendeno.frontend.descriptors

import com.zendeno.core.model.ClassInfo
import com.zendeno.integrations.data.ClassDescriptor

private fun mapClassDescriptor(classInfo: ClassInfo?): ClassDescriptor = when (classInfo) {
    null -> ClassDescriptor.UNKNOWN
    else -> ClassDescriptor(
        classInfo.classId,
        classInfo.className,
        classInfo.classIndex,
        classInfo.isTracked,
    )
}

fun ClassInfo?.toClassDescriptor(): ClassDescriptor = mapClassDescriptor(this)
