/*
 * Carries a protocol version number, which defaults to 0 when none is given.
 */
package com.zendeno.integrations.commands

@Serialize
data class InitData(
        @Serialize
        val protocolVersion: Int = 0
)
