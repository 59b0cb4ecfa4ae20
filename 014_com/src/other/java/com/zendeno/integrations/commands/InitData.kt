/*
 * Carries the protocol version, which is 0 when none is given.
 */
package com.zendeno.integrations.commands

@Serialize
data class InitData(@Serialize val protocolVersion: Int = 0)
