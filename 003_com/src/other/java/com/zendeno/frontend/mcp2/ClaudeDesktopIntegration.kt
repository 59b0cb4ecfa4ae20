/*
 * Writes the ZendeNo entry into Claude Desktop's single global JSON config, whose location depends
 * on the operating system.
 */
package com.zendeno.frontend.mcp2

import com.zendeno.common.FeatureFlags
import java.awt.Component
import java.io.File

class ClaudeDesktopIntegration(agent: DataType) : AgentIntegration(agent) {
    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        // Claude Desktop reads global MCP servers from a fixed OS-specific location:
        //   Windows: %APPDATA%\Claude\claude_desktop_config.json
        //   macOS:   ~/Library/Application Support/Claude/claude_desktop_config.json
        //   Linux:   ~/.config/claude/claude_desktop_config.json
        val configFile = getClaudeDesktopConfigFile()
        // The global alert appears only after a successful write; a failed write has already shown
        // its error dialog.
        if (writeJsonMcpServerConfig(configFile)) {
            showGlobalInstallAlert(configFile)
        }
    }

    private fun getClaudeDesktopConfigFile(): File {
        val home = System.getProperty("user.home")
        return if (FeatureFlags.isWindows()) {
            // If APPDATA is unset, falls back to the roaming folder under the home directory; any
            // system that is neither Windows nor macOS gets the .config path.
            val appData = System.getenv("APPDATA") ?: (home + "/AppData/Roaming")
            File(appData, "Claude/claude_desktop_config.json")
        } else if (FeatureFlags.isMacOS()) {
            File(home, "Library/Application Support/Claude/claude_desktop_config.json")
        } else {
            File(home, ".config/claude/claude_desktop_config.json")
        }
    }
}
