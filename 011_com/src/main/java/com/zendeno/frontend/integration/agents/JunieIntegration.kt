/*
 * Writes the server entry into .junie/mcp/mcp.json under the project directory when one is given,
 * otherwise under the user home.
 */
package com.zendeno.frontend.integration.agents

import java.awt.Component
import java.io.File

class JunieIntegration(agent: AgentTarget, private val projectDir: File? = null) : AgentIntegration(agent) {
    override fun install(parent: Component?) {
        super.install(parent)
        installConfig(
            this.projectDir,
            File(System.getProperty("user.home"), ".junie/mcp/mcp.json"),
            ".junie/mcp/mcp.json"
        ) { f: File -> this.writeJsonMcpServerConfig(f) }
    }
}
