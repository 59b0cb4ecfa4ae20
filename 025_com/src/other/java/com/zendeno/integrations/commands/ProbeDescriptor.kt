/*
 * Names and describes one probe, with its category and a flag that suppresses its call tree.
 */
package com.zendeno.integrations.commands

@Serialize
data class ProbeDescriptor(
        @Serialize val probeName: String,
        @Serialize val description: String,
        @Serialize val category: String,
        @Serialize val suppressCallTree: Boolean
) {
    private constructor() : this("", "", "", false)

    /**
     * The text form is just the description.
     */
    override fun toString() = description
}
