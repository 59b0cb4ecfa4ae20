/*
 * Declares a command that serializes under the name "shutdown".
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Adds no state of its own beyond what Command declares.
 */
@Serializable
@SerialName("shutdown")
class ShutdownCommand : Command()
