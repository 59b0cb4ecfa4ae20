/*
 * Declares a Command subclass with no data, serialized under the name frontendDiagnosticsRequest.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("frontendDiagnosticsRequest")
class FrontendDiagnosticsRequestCommand() : Command()
