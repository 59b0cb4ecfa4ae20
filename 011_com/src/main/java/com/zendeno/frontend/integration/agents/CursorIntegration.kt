/*
 * Writes the server entry into Cursor's mcp.json, per project or in the user's ~/.cursor folder.
 * Both notices use the same note, which tells the user to enable the server by hand.
 */
package com.zendeno.frontend.integration.agents

import com.zendeno.frontend.FrontendMessages
import java.awt.Component
import java.io.File

class CursorIntegration(agent: AgentTarget, private val projectDir: File? = null) : AgentIntegration(agent) {

    override fun install(parent: Component?) {
        super.install(parent)
        installConfig(
            this.projectDir,
            File(System.getProperty("user.home"), ".cursor/mcp.json"),
            ".cursor/mcp.json"
        ) { f: File -> this.writeJsonMcpServerConfig(f) }
    }

    /**
     * The agent name fills {0} at both places in the message.
     */
    override fun getGlobalNote(): String {
        return FrontendMessages.buildText(
            "mcp.cursor.enable.note",
            "Important: {0,comment:agent name} does not automatically enable new MCP servers.\nIn the {0,comment:agent name} settings, go to \"Tools & MCP\" and enable the ZendeNo MCP server. "
        ).format(
            getAgentName()
        )
    }

    /**
     * Project installs reuse the global note because enabling works the same way for both.
     */
    override fun getProjectNote(): String {
        return this.getGlobalNote()
    }
}
