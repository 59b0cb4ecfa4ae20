/*
 * Serializable testMode command with attachId as protobuf field 1, which defaults to 1 when
 * absent.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
@SerialName("testMode")
class TestModeCommand(
    @ProtoNumber(1)
    val attachId: Int = 1,
) : Command()
