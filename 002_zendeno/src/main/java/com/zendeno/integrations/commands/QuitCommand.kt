/*
 * Serializable command, named quit, with one hard flag that defaults to false when absent.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
@SerialName("quit")
class QuitCommand(
    @ProtoNumber(1) val hard: Boolean = false,
) : Command()
