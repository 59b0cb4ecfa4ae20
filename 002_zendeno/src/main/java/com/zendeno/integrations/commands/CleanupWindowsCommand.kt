/*
 * Declares a field-less Command subclass whose serial name is cleanupWindows.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cleanupWindows")
class CleanupWindowsCommand() : Command()
