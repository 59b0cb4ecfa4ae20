/*
 * Writes the server entry into the Claude Desktop config at its platform-specific location and
 * shows the global notice only after a successful write. Nothing is chosen per project.
 */
package com.zendeno.frontend.integration.agents

import com.zendeno.probe.SystemEnvironment as Platform
import java.awt.Component
import java.io.File

class ClaudeDesktopIntegration(agent: AgentTarget) : AgentIntegration(agent) {
    override fun install(parent: Component?) {
        super.install(parent)
        val config = resolveConfigFile()
        if (this.writeJsonMcpServerConfig(config)) {
            notifyGlobalInstall(config)
        }
    }

    private fun resolveConfigFile(): File {
        val userHome = System.getProperty("user.home")
        val file: File

        if (Platform.isWindows()) {
            // Without APPDATA the Roaming folder is assumed under the user home.
            val appData = System.getenv("APPDATA") ?: (userHome + "/AppData/Roaming")
            file = File(appData, "Claude/claude_desktop_config.json")
        } else if (Platform.isMac()) {
            file = File(userHome, "Library/Application Support/Claude/claude_desktop_config.json")
        } else {
            file = File(userHome, ".config/claude/claude_desktop_config.json")
        }

        return file
    }
}
