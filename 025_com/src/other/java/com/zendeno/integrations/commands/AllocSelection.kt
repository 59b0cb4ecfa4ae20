/*
 * Selects allocations either by package name or by an explicit list of class descriptors.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.ClassDescriptor

@Serialize
open class AllocSelection private constructor(
    @Serialize val packageName: String?,
    @Serialize val classes: List<ClassDescriptor>
) {

    /**
     * Null and "" are both stored as null. For example, AllocSelection("") ends up with a null
     * packageName and no classes.
     */
    constructor(packageName: String?): this(
        if (packageName.isNullOrEmpty()) null else packageName,
        emptyList()
    )

    constructor(classIds: Iterable<ClassDescriptor>): this(null, classIds.toList())

    @Suppress("UNUSED")
    constructor(): this(null, emptyList())

}
