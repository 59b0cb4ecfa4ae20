/*
 * Writes no file; it shows the executable path in a message so the user can add the server to an
 * agent by hand.
 */
package com.zendeno.frontend.integration.agents

import com.zendeno.frontend.FrontendMessages
import java.awt.Component

class GenericAgentIntegration(agent: AgentTarget) : AgentIntegration(agent) {
    override fun install(parent: Component?) {
        super.install(parent)

        // Show the command so that the user can add the server to the agent manually
        val title = FrontendMessages.getMessage("mcp.integration.alert", getAgentName())
        val body = FrontendMessages.buildText(
            "generic.mcp.integration.message",
            "To configure the ZendeNo MCP server in your AI agent, refer to the agent''s\ndocumentation for adding an MCP server and use the following command:\n\n{0,comment:mcp executable path}"
        ).format(
            this.getExecutablePath()
        )

        // In interactive mode the dialog can also copy the executable path to the clipboard.
        this.showInstallMessage(parent, title, body)
    }
}
