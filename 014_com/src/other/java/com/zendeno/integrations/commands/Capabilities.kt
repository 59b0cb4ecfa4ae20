/*
 * Immutable record of an IDE's process id and capability flags, defaulting to zero or false.
 */
package com.zendeno.integrations.commands

@Serialize
data class Capabilities(
    @Serialize val idePid: Int = 0,
    @Serialize val isSourceNavigation: Boolean = false,
    @Serialize val isBytecodeNavigation: Boolean = false,
    @Serialize val isDataHandler: Boolean = false)
