/*
 * Adds the server to an OpenCode config, either opencode.json in the project directory or
 * ~/.config/opencode/opencode.json. It builds an OpenCode-specific JSON entry and otherwise
 * follows the shared JSON writer. Unreadable or non-object files start from an empty object, so
 * their earlier content is lost on write.
 */
package com.zendeno.frontend.integration.agents

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zendeno.frontend.DialogUtil
import com.zendeno.frontend.FrontendMessages
import java.awt.Component
import java.io.File

class OpenCodeIntegration(agent: AgentTarget, private val projectDir: File? = null) : AgentIntegration(agent) {

    override fun install(parent: Component?) {
        super.install(parent)
        this.installConfig(
            this.projectDir,
            File(System.getProperty("user.home"), ".config/opencode/opencode.json"),
            "opencode.json"
        ) { f: File -> this.writeOpenCodeJsonConfig(f) }
    }

    /**
     * Keeps every other key of the existing document and returns true only after the file is
     * written.
     */
    private fun writeOpenCodeJsonConfig(configFile: File): Boolean {
        try {
            val root: JsonObject
            if (configFile.exists()) {
                root = try {
                    // A top level that is not an object throws here and is replaced by an empty
                    // object.
                    JsonParser.parseString(configFile.readText()).asJsonObject
                } catch (e: Exception) {
                    JsonObject()
                }
            } else {
                root = JsonObject()
            }

            val mcpServers: JsonObject
            if (root.has("mcp")) {
                // A "mcp" value that is not an object throws here, so nothing is written and the
                // error dialog is shown.
                mcpServers = root.getAsJsonObject("mcp")
            } else {
                mcpServers = JsonObject()
                root.add("mcp", mcpServers)
            }

            val serverConfig = JsonObject()
            // The command is an array holding the executable path, whereas the shared writer
            // stores it as a single string.
            val localCommandsArray = JsonArray()
            localCommandsArray.add(this.getExecutablePath())
            serverConfig.addProperty("type", "local")
            serverConfig.add("command", localCommandsArray)
            serverConfig.addProperty("\$comment", buildSubsystemsNote())
            serverConfig.add("args", JsonArray())

            // Any existing ZendeNo entry is replaced, and other servers are kept.
            mcpServers.add("ZendeNo", serverConfig)

            // Missing parent folders are created; a failed creation surfaces as a write error.
            configFile.parentFile?.mkdirs()

            val json = gson.toJson(root)
            configFile.writeText(json)
            return true
        } catch (e: Exception) {
            DialogUtil.showMessage(
                this.parentComponent,
                FrontendMessages.getMessage("write.error.alert"),
                FrontendMessages.getMessage("ide.config.write.error.0", configFile.toString()),
                0
            )
            e.printStackTrace()
            return false
        }
    }
}
