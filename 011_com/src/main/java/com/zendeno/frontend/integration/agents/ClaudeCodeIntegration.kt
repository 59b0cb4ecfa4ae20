/*
 * Registers the server in the user's ~/.claude.json, or in .mcp.json under the project directory
 * when one is given, using the shared JSON writer.
 */
package com.zendeno.frontend.integration.agents

import java.awt.Component
import java.io.File

class ClaudeCodeIntegration(agent: AgentTarget, private val projectDir: File? = null) : AgentIntegration(agent) {

    override fun install(parent: Component?) {
        super.install(parent)
        this.installConfig(
            this.projectDir,
            File(System.getProperty("user.home"), ".claude.json"),
            ".mcp.json"
        ) { f: File -> this.writeJsonMcpServerConfig(f) }
    }
}
