package com.zendeno.integrations.commands

import com.zendeno.integrations.data.ClassDescriptor

@Serialize
open class AllocSelection {
    /**
     * If this is not null, perform a package allocation recording.
     *
     * @return the package name or null if this is not a package allocation recording.
     */
    @field:Serialize
    val packageName: String?

    /**
     * The classes to include in the recording.
     * An empty list means we do not filter by class.
     *
     * @return a list of classes, not null.
     */
    @field:Serialize
    val classes: List<ClassDescriptor>

    /**
     * Create a package histogram recording
     *
     * @param packageName the package to record.
     */
    constructor(packageName: String?) : this(
        if (packageName != null && !packageName.isEmpty()) packageName else null,
        emptyList()
    )

    /**
     * Create a class histogram recording.
     *
     * @param classIds the classes to instrument.
     */
    constructor(classIds: Iterable<ClassDescriptor>) : this(null, classIds.toList())

    /**
     * All public constructors funnel here; packageName and classes are never both set.
     */
    private constructor(packageName: String?, classes: List<ClassDescriptor>) {
        this.packageName = packageName
        this.classes = classes
    }

    /**
     * Construct a new allocation recording command without package or class filter.
     */
    constructor() : this(null, emptyList())
}
