/*
 * Serializable capability flags and a process id. Every field has a default, so an empty instance
 * reports 0 and false.
 */
package com.zendeno.integrations.commands

@Serialize
data class Capabilities(
    @Serialize
    val idePid: Int = 0,
    @Serialize
    val isSourceNavigation: Boolean = false,
    @Serialize
    val isBytecodeNavigation: Boolean = false,
    @Serialize
    val isDataHandler: Boolean = false,
    @Serialize(3)
    val isProfiledPackagesCalculator: Boolean = false
)
