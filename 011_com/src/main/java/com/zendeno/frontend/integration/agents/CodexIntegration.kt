/*
 * Adds the server to ~/.codex/config.toml by text rewriting: any earlier ZendeNo table is cut out,
 * the rest is trimmed, and a freshly built table is appended. The global notice follows only a
 * successful write.
 */
package com.zendeno.frontend.integration.agents

import com.zendeno.frontend.DialogUtil
import com.zendeno.frontend.FrontendMessages
import java.awt.Component
import java.io.File

class CodexIntegration(agent: AgentTarget) : AgentIntegration(agent) {

    override fun install(parent: Component?) {
        super.install(parent)

        val configFile = File(System.getProperty("user.home"), ".codex/config.toml")

        if (this.writeTomlMcpServerConfig(configFile)) {
            notifyGlobalInstall(configFile)
        }
    }

    /**
     * Rewrites the TOML as plain text without a parser, replacing only the [mcp_servers.ZendeNo]
     * table.
     */
    private fun writeTomlMcpServerConfig(configFile: File): Boolean {
        try {
            // Backslashes are doubled because a TOML basic string treats them as escapes, so
            // C:\x\jpmcp.exe is written as C:\\x\\jpmcp.exe; the note becomes a TOML comment line.
            val zendenoSection: String = """
                [mcp_servers.ZendeNo]
                command = "${getExecutablePath().replace("\\", "\\\\")}"
                # ${buildSubsystemsNote()}
                args = []
            """.trimIndent()

            // A missing file is treated as empty, so the new table becomes the whole file.
            val existingContent = if (configFile.exists()) configFile.readText() else ""
            // Drop any earlier ZendeNo section and append the new one
            val newContent = existingContent.let { content ->
                val cleaned = removeExistingSection(content, "ZendeNo")
                // The separator depends on the original content, not on cleaned. For example, "a =
                // 1" becomes "a = 1\n\n[mcp_servers.ZendeNo]…", while empty content starts the
                // file with "\n".
                cleaned + (if (content.isNotEmpty() && !content.endsWith("\n")) "\n\n" else "\n") + zendenoSection + "\n"
            }

            configFile.parentFile?.mkdirs()
            configFile.writeText(newContent)
            return true
        } catch (e: Exception) {
            // Any read or write failure shows an error dialog and returns false, so no notice
            // follows.
            DialogUtil.showMessage(
                this.parentComponent,
                FrontendMessages.getMessage("write.error.alert"),
                FrontendMessages.getMessage("ide.properties.write.error.0", configFile.toString()),
                0
            )
            e.printStackTrace()
            return false
        }
    }

    /**
     * Uses the first occurrence of the header, which ends at the next line starting with "["; the
     * text before it is trimmed at the end. For example,
     * "a=1\n[mcp_servers.ZendeNo]\ncommand=..\n[x]\nb=2" becomes "a=1\n[x]\nb=2".
     */
    private fun removeExistingSection(content: String, sectionName: String): String {
        val sectionHeader = "[mcp_servers.$sectionName]"
        val startIndex = content.indexOf(sectionHeader)
        // Without the header only trailing whitespace is removed.
        if (startIndex == -1) return content.trimEnd()

        val nextSectionStart = content.indexOf("\n[", startIndex + sectionHeader.length)
        return if (nextSectionStart == -1) {
            // When no table follows, everything from the header to the end is dropped.
            content.substring(0, startIndex).trimEnd()
        } else {
            content.substring(0, startIndex).trimEnd() + "\n" + content.substring(nextSectionStart + 1)
        }
    }
}
