/*
 * Describes one probe by name, description and category, and by whether its call tree is
 * suppressed.
 */
package com.zendeno.integrations.commands

/**
 * Data structure describing a probe.
 */
@Serialize
data class ProbeDescriptor(@Serialize val probeName: String,
                           @Serialize val description: String,
                           @Serialize val category: String,
                           @Serialize val suppressCallTree: Boolean) {

    @UtilityConstructor
    private constructor() : this("", "", "", false)

    /**
     * Prints the description, not the name: ProbeDescriptor("a", "b", "c", false) prints as b.
     */
    override fun toString() = description

}
