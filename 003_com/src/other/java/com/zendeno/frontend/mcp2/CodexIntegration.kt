package com.zendeno.frontend.mcp2

import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.ide.Messages
import java.awt.Component
import java.io.File

/**
 * Handles integration of the ZendeNo MCP server into OpenAI Codex CLI.
 */
class CodexIntegration(agent: DataType) : AgentIntegration(agent) {

    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        val configFile = File(System.getProperty("user.home"), ".codex/config.toml")
        if (writeTomlConfig(configFile)) {
            showGlobalInstallAlert(configFile)
        }
    }

    private fun writeTomlConfig(configFile: File): Boolean {
        try {
            // TOML basic strings treat backslash as an escape, so C:\bin\jpmcp.exe must be written
            // as C:\\bin\\jpmcp.exe.
            val exePathNorm = executablePath.replace("\\", "\\\\")
            // TOML has no comment key, so the args hint goes into a # comment line.
            val entry = """
                [mcp_servers.ZendeNo]
                command = "$exePathNorm"
                # $argsComment
                args = []
            """.trimIndent()
            val content = if (configFile.exists()) configFile.readText() else ""
            // TOML rejects a table defined twice, so any earlier ZendeNo section is cut before
            // appending.
            val stripped = removeExistingSection(content, "ZendeNo")
            val separator = if (content.length > 0 && !content.endsWith("\n")) "\n\n" else "\n"
            configFile.parentFile?.mkdirs()
            configFile.writeText(stripped + separator + entry + "\n")
            return true
        } catch (e: Exception) {
            Dialogs.showMessage(
                parentComponent,
                Messages.getMessage("write.error.alert"),
                Messages.getMessage("ide.properties.write.error.0", configFile.toString()),
                0
            )
            e.printStackTrace()
            return false
        }
    }

    /**
     * Removes the given TOML section (e.g. [mcp_servers.ZendeNo]) and all key-value pairs under it,
     * up to but not including the next section header.
     */
    private fun removeExistingSection(content: String, name: String): String {
        val header = "[mcp_servers.$name]"
        val start = content.indexOf(header)
        if (start == -1) return content.trimEnd()

        // Find the end: the next section header "[" at the beginning of a line after our section
        val afterHeader = start + header.length
        // Any line starting with "[" ends the cut, including a nested [mcp_servers.ZendeNo.env]
        // header, which is kept.
        val nextSection = content.indexOf("\n[", afterHeader)
        return if (nextSection == -1) {
            // Our section is at the end of the file
            content.substring(0, start).trimEnd()
        } else {
            // Example: "a=1\n[mcp_servers.ZendeNo]\nx=2\n[b]" gives "a=1\n[b]".
            content.substring(0, start).trimEnd() + "\n" + content.substring(nextSection + 1)
        }
    }
}
