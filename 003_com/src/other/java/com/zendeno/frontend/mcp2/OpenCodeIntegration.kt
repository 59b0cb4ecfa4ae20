/*
 * Writes the ZendeNo entry into OpenCode's JSON config, per project or per user, using OpenCode's
 * layout rather than the base class's mcpServers layout. install routes through installConfig, so
 * the alert shown depends on whether projectDir was given.
 */
package com.zendeno.frontend.mcp2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.ide.Messages
import java.awt.Component
import java.io.File

/**
 * Handles integration of the ZendeNo MCP server into OpenCode.
 */
class OpenCodeIntegration(
    agent: DataType,
    private val projectDir: File? = null
) : AgentIntegration(agent) {

    override fun install(parentComponent: Component?) {
        super.install(parentComponent)

        val userConfigFile = File(System.getProperty("user.home"), ".config/opencode/opencode.json")
        // projectDir /work/app gives /work/app/opencode.json; without it the user file under
        // .config/opencode is used.
        installConfig(projectDir, userConfigFile, "opencode.json") { file -> writeOpenCodeJsonConfig(file) }
    }

    private fun writeOpenCodeJsonConfig(configFile: File): Boolean {
        return try {
            val root: JsonObject =
                if (configFile.exists()) {
                    try {
                        // Unreadable or non-object content counts as empty, so the file is
                        // rewritten with only the new entry.
                        JsonParser.parseString(configFile.readText()).asJsonObject
                    } catch (ignored: Exception) {
                        JsonObject()
                    }
                } else {
                    JsonObject()
                }
            val servers: JsonObject =
                if (root.has("mcp")) {
                    root.getAsJsonObject("mcp")
                } else {
                    JsonObject().also { root.add("mcp", it) }
                }
            val server = JsonObject()
            server.addProperty("type", "local")
            // Unlike the base writer, command is an array holding the executable path, and the
            // entry is marked local.
            val commandArray = JsonArray()
            commandArray.add(executablePath)
            server.add("command", commandArray)
            server.addProperty("\$comment", argsComment)
            server.add("args", JsonArray())
            // Overwriting the "ZendeNo" key keeps re-installs to one entry. Other servers and
            // top-level settings are kept.
            servers.add("ZendeNo", server)
            configFile.parentFile?.mkdirs()
            configFile.writeText(gson.toJson(root))
            true
        } catch (e: Exception) {
            Dialogs.showMessage(
                parentComponent,
                Messages.getMessage("write.error.alert"),
                Messages.getMessage("ide.config.write.error.0", configFile.toString()),
                0
            )
            e.printStackTrace()
            false
        }
    }
}
