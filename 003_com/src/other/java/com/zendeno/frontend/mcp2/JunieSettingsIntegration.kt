/*
 * Shows instructions for adding the server through the IDE's Junie settings, without writing any
 * file.
 */
package com.zendeno.frontend.mcp2

import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.ide.Messages
import java.awt.Component

class JunieSettingsIntegration(agent: DataType) : AgentIntegration(agent) {
    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        val title = Messages.getMessage("mcp.integration.alert", agentName)
        // The local shadows the property, whose getter recomputes the path on each read, so the
        // message uses one value.
        val executablePath = executablePath
        val message = Messages.getFormat("junie.mcp.integration.message", """To configure the ZendeNo MCP server in Junie, open the settings dialog in your JetBrains IDE,
navigate to "Tools -> Junie -> MCP Settings" and add a new server with the following command:

{0,comment:mcp executable path}
""").format(executablePath)
        Dialogs.showMessage(parentComponent, title, message, 1)
    }
}
