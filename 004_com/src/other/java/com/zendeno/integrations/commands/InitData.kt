/*
 * Carries the protocol version, which defaults to zero when not given.
 */
package com.zendeno.integrations.commands

@Serialize
data class InitData(@Serialize val protocolVersion: Int = 0)
