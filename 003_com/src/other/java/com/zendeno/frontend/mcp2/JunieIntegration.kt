/*
 * Writes the ZendeNo entry into Junie's JSON config, per project or per user.
 */
package com.zendeno.frontend.mcp2

import java.awt.Component
import java.io.File

/**
 * Handles integration of the ZendeNo MCP server into JetBrains Junie.
 */
class JunieIntegration(agent: DataType, private val projectDir: File? = null): AgentIntegration(agent) {

    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        val userConfigFile = File(System.getProperty("user.home"), ".junie/mcp/mcp.json")
        // The relative path is the same in both scopes: projectDir /work/app gives
        // /work/app/.junie/mcp/mcp.json.
        installConfig(projectDir, userConfigFile, ".junie/mcp/mcp.json") { file -> writeJsonMcpServerConfig(file) }
    }
}
