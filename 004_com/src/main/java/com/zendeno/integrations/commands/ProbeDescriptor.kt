/*
 * Holds one probe's name, description, category and call-tree suppression flag as a data class.
 */
package com.zendeno.integrations.commands

/**
 * Contains information about a single probe.
 */
@Serialize
data class ProbeDescriptor(
        @Serialize val probeName: String,
        @Serialize val description: String,
        @Serialize val category: String,
        @Serialize val suppressCallTree: Boolean) {

    private constructor() : this("", "", "", false)

    /**
     * Prints only the description, so probes with equal descriptions look the same.
     */
    override fun toString() = description

}
