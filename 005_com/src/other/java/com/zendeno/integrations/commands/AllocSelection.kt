/*
 * Selects allocations either by package name or by a list of class descriptors. Each constructor
 * fills one of the two.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.ClassDescriptor

@Serialize
open class AllocSelection {
    @Serialize
    val packageName: String?

    @Serialize
    val classes: List<ClassDescriptor>

    constructor(packageName: String?) {
        // An empty package name is stored as null.
        this.packageName = if (packageName.isNullOrEmpty()) null else packageName
        this.classes = emptyList()
    }

    constructor(classIds: Iterable<ClassDescriptor>) {
        this.packageName = null
        this.classes = classIds.toList()
    }

    constructor() {
        this.packageName = null
        this.classes = emptyList()
    }
}
