/*
 * Serializable set of IDE features plus its process id. Every flag defaults to false and the pid
 * defaults to 0.
 */
package com.zendeno.integrations.commands

@Serialize
data class Capabilities(
    @field:Serialize
    val idePid: Int = 0,

    @field:Serialize
    val isSourceNavigation: Boolean = false,

    @field:Serialize
    val isBytecodeNavigation: Boolean = false,

    @field:Serialize
    val isDataHandler: Boolean = false,

    @field:Serialize(3)
    val isProfiledPackagesCalculator: Boolean = false
)
