package com.zendeno.frontend.mcp2

import java.awt.Component
import java.io.File

/**
 * Handles integration of the ZendeNo MCP server into Gemini CLI.
 */
class GeminiIntegration(agent: DataType) : AgentIntegration(agent) {
    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        val configFile = File(System.getProperty("user.home"), ".gemini/settings.json")
        // Gemini CLI is configured only globally, using the same mcpServers layout as the other
        // JSON agents.
        if (writeJsonMcpServerConfig(configFile)) {
            showGlobalInstallAlert(configFile)
        }
    }
}
