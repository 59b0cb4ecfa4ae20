/*
 * Creates an MCP server entry named ZendeNo that runs the bundled jpmcp executable for one agent.
 * Subclasses override install, call super.install first so dialogs get a parent, then pass a
 * writer to installConfig or call a writer and an alert directly. writeJsonMcpServerConfig merges
 * the entry into a JSON file and returns whether it succeeded, having already shown an error
 * dialog if not.
 */
package com.zendeno.frontend.mcp2

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zendeno.common.FeatureFlags
import com.zendeno.attach.AttachPaths
import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.ide.Messages
import com.zendeno.frontend.mcp.tools.Subsystem
import java.awt.Component
import java.io.File

/**
 * Base for writing, or describing, a ZendeNo MCP server entry for one agent. Subclasses call
 * super.install first so later dialogs get the parent component.
 */
abstract class AgentIntegration(private val agent: DataType) {
    /**
     * Null until install runs.
     */
    protected var parentComponent: Component? = null
    /**
     * HTML escaping is off so < and > in argsComment are written literally, not as unicode
     * escapes.
     */
    protected val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    /**
     * When set, it becomes the parent directory of the executable in executablePath.
     */
    var configFile: File? = null

    open fun install(parentComponent: Component?) {
        this.parentComponent = parentComponent
    }

    protected val agentName: String
        get() = agent.toString()

    /**
     * Joins every available subsystem name with ", " into the template; writers store the result
     * as a comment beside the entry.
     */
    protected val argsComment: String
        get() = Messages.getFormat("mcp.args.comment", "Optional args: -f <pkg-prefix> to restrict analysis to project packages, -s <subsystem1,subsystem2,...> to select subsystems (available: {0,comment:comma-separated subsystem names})")
            .format(Subsystem.availableSubsystems().joinToString(", ") { obj: Subsystem -> obj.name })

    protected val executablePath: String
        get() {
            val name = if (FeatureFlags.isWindows()) "jpmcp.exe" else "jpmcp"
            // Example: on non-Windows with configFile unset this gives <installation
            // dir>/bin/jpmcp.
            val binDir = if (configFile != null) configFile else File(AttachPaths.getInstallationDir(), "bin")
            return File(binDir, name).path
        }

    protected fun installConfig(projectDir: File?, defaultFile: File, relPath: String, callback: (File) -> Boolean) {
        // projectDir /work/app with relPath ".mcp.json" targets /work/app/.mcp.json and the
        // project alert; a null projectDir targets defaultFile and the global alert.
        val target = projectDir?.let { File(it, relPath) } ?: defaultFile
        // No alert follows a false result, since writers report their own failures.
        if (callback(target)) {
            if (projectDir == null) {
                showGlobalInstallAlert(target)
            } else {
                showProjectInstallAlert(target)
            }
        }
    }

    protected fun showGlobalInstallAlert(configFile: File) {
        val parent = parentComponent
        val title = Messages.getMessage("mcp.integration.alert", agentName)
        val message = Messages.getFormat(
            "mcp.global.integration.message",
            "The ZendeNo MCP server has been added to the {0,comment:agent name} user configuration:\n\n{1,comment:config file path}\n\nThe ZendeNo MCP server will be available in the next {0,comment:agent name} session."
        ).format(agentName, configFile.absolutePath)
        Dialogs.showMessage(parent, title, message, 1)
    }

    protected fun showProjectInstallAlert(configFile: File) {
        val parent = parentComponent
        val title = Messages.getMessage("mcp.integration.alert", agentName)
        val message = Messages.getFormat(
            "mcp.project.integration.message",
            "The ZendeNo MCP server has been added to the project {0,comment:agent name} configuration:\n\n{1,comment:config file path}\n\nThe ZendeNo MCP server will be available when {0,comment:agent name} is run from this project directory."
        ).format(agentName, configFile.absolutePath)
        Dialogs.showMessage(parent, title, message, 1)
    }

    protected fun writeJsonMcpServerConfig(configFile: File): Boolean {
        return try {
            val root: JsonObject =
                if (configFile.exists()) {
                    try {
                        // Unreadable text or a non-object top level counts as empty, so the file
                        // is rewritten with only the new entry.
                        JsonParser.parseString(configFile.readText()).asJsonObject
                    } catch (ignored: Exception) {
                        JsonObject()
                    }
                } else {
                    JsonObject()
                }
            val servers: JsonObject =
                if (root.has("mcpServers")) {
                    root.getAsJsonObject("mcpServers")
                } else {
                    JsonObject().also { root.add("mcpServers", it) }
                }
            val server = JsonObject()
            server.addProperty("command", executablePath)
            server.addProperty("\$comment", argsComment)
            server.add("args", JsonArray())
            // Replacing the "ZendeNo" key keeps repeated installs to a single entry and leaves
            // other servers untouched.
            servers.add("ZendeNo", server)
            configFile.parentFile?.mkdirs()
            configFile.writeText(gson.toJson(root))
            true
        } catch (e: Exception) {
            val parent = parentComponent
            Dialogs.showMessage(
                parent,
                Messages.getMessage("write.error.alert"),
                Messages.getMessage("ide.config.write.error.0", configFile.toString()),
                0
            )
            e.printStackTrace()
            false
        }
    }
}
