/*
 * Serializable selection holding either a package name or a list of class descriptors, never both.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.ClassDescriptor

@Serialize
class AllocSelection private constructor(
    @field:Serialize val packageName: String?,
    @field:Serialize val classes: List<ClassDescriptor>
) {
    /**
     * A null or empty package name is stored as null, leaving an empty selection.
     */
    constructor(packageName: String?) : this(if (packageName.isNullOrEmpty()) null else packageName, emptyList()) {}

    constructor(classIds: Iterable<ClassDescriptor>) : this(null, classIds.toList()) {}

    constructor() : this(null, emptyList()) {}
}
