/*
 * Converts a possibly null ClassInfo into the integration-layer ClassDescriptor by copying its id,
 * name, access flags and loader id, and turns null into ClassDescriptor.UNKNOWN.
 */
package com.zendeno.frontend.ide

import com.zendeno.core.model.ClassInfo
import com.zendeno.integrations.data.ClassDescriptor

private fun buildClassDescriptor(classInfo: ClassInfo?): ClassDescriptor {
    return if (classInfo == null) {
        ClassDescriptor.UNKNOWN
    } else {
        ClassDescriptor(
            classInfo.id,
            classInfo.className,
            classInfo.accessFlags,
            classInfo.loaderId
        )
    }
}

internal fun toClassDescriptor(classInfo: ClassInfo?): ClassDescriptor = buildClassDescriptor(classInfo)
