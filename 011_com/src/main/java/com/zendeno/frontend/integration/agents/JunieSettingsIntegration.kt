/*
 * Writes no file; it shows where Junie's MCP settings live in the IDE and the executable path to
 * enter there.
 */
package com.zendeno.frontend.integration.agents

import com.zendeno.frontend.FrontendMessages
import java.awt.Component

public class JunieSettingsIntegration(agent: AgentTarget) : AgentIntegration(agent) {
    override fun install(parent: Component?) {
        super.install(parent)

        val title = FrontendMessages.getMessage("mcp.integration.alert", getAgentName())
        val body = FrontendMessages.buildText(
            "junie.mcp.integration.message",
            "To configure the ZendeNo MCP server in Junie, open the settings dialog in your JetBrains IDE,\n" +
                    "navigate to \"Tools -> Junie -> MCP Settings\" and add a new server with the following command:\n\n" +
                    "{0,comment:mcp executable path}\n"
        ).format(
            this.getExecutablePath()
        )

        // Interactive mode offers a clipboard copy of the path; otherwise only the message is
        // shown.
        this.showInstallMessage(parent, title, body)
    }
}
