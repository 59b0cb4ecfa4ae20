/*
 * Describes a probe by name, description, category and whether its call tree is suppressed.
 */
package com.zendeno.integrations.commands

@Serialize
data class ProbeDescriptor(
    @Serialize val probeName: String,
    @Serialize val description: String,
    @Serialize val category: String,
    @Serialize val suppressCallTree: Boolean,
) {
    /**
     * String form is the description alone.
     */
    override fun toString(): String = description

    private constructor() : this("", "", "", false)
}
