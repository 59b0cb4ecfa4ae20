package com.zendeno.frontend.mcp2

import java.awt.Component
import java.io.File

/**
 * Handles integration of the ZendeNo MCP server into Claude Code.
 */
class ClaudeCodeIntegration(
    agent: DataType,
    private val projectDir: File? = null
) : AgentIntegration(agent) {

    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        // Claude Code stores global MCP config in ~/.claude.json and
        // project-level config in .mcp.json alongside the project.
        val userConfigFile = File(System.getProperty("user.home"), ".claude.json")
        // Only the wording of the success alert depends on projectDir; both files get the same
        // mcpServers entry.
        installConfig(projectDir, userConfigFile, ".mcp.json") { file ->
            writeJsonMcpServerConfig(file)
        }
    }
}
