/*
 * Shows setup instructions for agents with no known config file, writing nothing to disk.
 */
package com.zendeno.frontend.mcp2

import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.ide.Messages
import java.awt.Component

/**
 * Handles integration of the ZendeNo MCP server into generic AI Agent clients.
 */
class GenericIntegration(agent: DataType) : AgentIntegration(agent) {

    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        // The dialog only shows the executable path for the user to add by hand; executablePath
        // here depends on configFile as set on this object.
        Dialogs.showMessage(parentComponent,
            Messages.getMessage("mcp.integration.alert", agentName),
            Messages.getFormat(
                "generic.mcp.integration.message",
                "To configure the ZendeNo MCP server in your AI agent, refer to the agent''s\n" +
                "documentation for adding an MCP server and use the following command:\n\n" +
                "{0,comment:mcp executable path}"
            ).format(executablePath),
            1
        )
    }
}
