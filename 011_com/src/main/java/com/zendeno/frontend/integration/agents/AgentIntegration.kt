/*
 * Writes the ZendeNo MCP server entry into an agent's configuration and tells the user where it
 * went. A subclass's install first calls this install to record the dialog owner. It then either
 * hands a target file and a writer to installConfig, or shows the command in a dialog through
 * showInstallMessage. installConfig picks the project or global file, canonicalizes it and shows
 * the matching notice only when the writer returns true. Writers and dialogs share the executable
 * path from getExecutablePath and the note from buildSubsystemsNote, and a failed JSON write ends
 * in an error dialog and false.
 */
package com.zendeno.frontend.integration.agents

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zendeno.attach.AgentJar
import com.zendeno.frontend.DialogUtil
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.mcp.tools.Subsystem
import com.zendeno.probe.SystemEnvironment as Platform
import java.awt.Component
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.util.Objects

/**
 * Base for setting up the ZendeNo MCP server for one agent. Subclasses choose the target file
 * and format, and this class provides the shared path, JSON writing and notice logic.
 */
abstract class AgentIntegration(private val agent: AgentTarget) {
    protected val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    /**
     * Owner for every dialog; it stays null until install runs, so subclasses must call
     * super.install before writing or notifying.
     */
    protected var parentComponent: Component? = null
    /**
     * Only getExecutablePath reads this, and it treats a non-null value as the folder that holds
     * the executable.
     */
    var configFile: File? = null
    /**
     * When false, showInstallMessage shows a plain message instead of the choice dialog.
     */
    var interactive: Boolean = true

    open fun install(parent: Component?) {
        parentComponent = parent
    }

    protected fun getAgentName(): String {
        return agent.toString()
    }

    /**
     * For example, on Windows with configFile null the result is "<base dir>/bin/jpmcp.exe", and
     * elsewhere the same folder with "jpmcp".
     */
    protected fun getExecutablePath(): String {
        val fileName = if (Platform.isWindows()) "jpmcp.exe" else "jpmcp"
        val folder = configFile ?: File(AgentJar.getBaseDir(), "bin")
        val exePath = File(folder, fileName)
        return exePath.path
    }

    protected fun buildSubsystemsNote(): String {
        // Names come from Subsystem.all in its order, joined with ", " and filled into placeholder
        // {0}.
        val subsystemVars = Subsystem.all
            .joinToString(", ") { it.name }

        return FrontendMessages.buildHtml(
            "mcp.args.comment",
            "Optional args: -f <pkg-prefix> to restrict analysis to project packages, -s <subsystem1,subsystem2,...> to select subsystems (available: {0,comment:comma-separated subsystem names})"
        ).format(subsystemVars)
    }

    protected fun installConfig(
        projectDir: File?,
        globalFile: File,
        projectConfigPath: String,
        writer: (File) -> Boolean
    ) {
        // With a project directory the relative path is resolved under it, so "/work/app" and
        // ".mcp.json" give "/work/app/.mcp.json" and the project notice; otherwise the global file
        // and global notice are used.
        val targetFile = toCanonicalFile(if (projectDir != null) File(projectDir, projectConfigPath) else globalFile)
        if (writer(targetFile)) {
            if (projectDir != null) notifyProjectInstall(targetFile) else notifyGlobalInstall(targetFile)
        }
    }

    /**
     * Falls back to the given file when resolving the canonical path throws, so installation still
     * proceeds with the uncanonicalized path.
     */
    private fun toCanonicalFile(f: File): File {
        return try {
            f.canonicalFile
        } catch (e: Exception) {
            f
        }
    }

    protected fun notifyGlobalInstall(configFile: File) {
        val title = FrontendMessages.getMessage("mcp.integration.alert", getAgentName())
        // The body is the formatted message, a blank line, then the overridable global note.
        val body = "(?raw)" + FrontendMessages.buildText(
            "mcp.global.integration.message",
            "The ZendeNo MCP server has been added to the {0,comment:agent name} user configuration:\n\n{1,comment:config file path}"
        ).format(
            getAgentName(),
            configFile.absolutePath
        ) + "\n\n" + getGlobalNote()
        DialogUtil.showMessage(parentComponent, title, body, 1)
    }

    /**
     * Overridden by subclasses whose agent needs a different enabling hint.
     */
    protected open fun getGlobalNote(): String {
        return FrontendMessages.getMessage("mcp.global.enable.note", getAgentName())
    }

    protected fun notifyProjectInstall(configFile: File) {
        val title = FrontendMessages.getMessage("mcp.integration.alert", getAgentName())
        val body = "(?raw)" + FrontendMessages.buildText(
            "mcp.project.integration.message",
            "The ZendeNo MCP server has been added to the project {0,comment:agent name} configuration:\n\n{1,comment:config file path}"
        ).format(
            getAgentName(),
            configFile.absolutePath
        ) + "\n\n" + getProjectNote()
        DialogUtil.showMessage(parentComponent, title, body, 1)
    }

    protected open fun getProjectNote(): String {
        return FrontendMessages.getMessage("mcp.project.enable.note", getAgentName())
    }

    /**
     * Labels are read when the enum is first used; a null message makes requireNonNull throw with
     * the text " must not be null".
     */
    enum class AlertChoice(private val label: String) {
        COPY_TO_PATH(
            Objects.requireNonNull(
                FrontendMessages.getMessage("copy.path.to.cliboard.action"),
                " must not be null"
            )
        ),
        OK(
            Objects.requireNonNull(
                com.welneria.framework.gui.Messages.getString("ok.action"),
                " must not be null"
            )
        );

        override fun toString(): String {
            return this.label
        }
    }

    /**
     * Adds or replaces the "ZendeNo" entry under "mcpServers" and keeps all other content. An
     * unparseable or non-object file becomes a fresh object, so its earlier content is lost on
     * write. On failure an error dialog is shown and false is returned.
     */
    protected fun writeJsonMcpServerConfig(configFile: File): Boolean {
        try {
            val root: JsonObject
            if (configFile.exists()) {
                root = try {
                    // A document whose top level is not an object makes asJsonObject throw, which
                    // lands here and starts an empty root.
                    JsonParser.parseString(configFile.readText()).asJsonObject
                } catch (e: Exception) {
                    JsonObject()
                }
            } else {
                root = JsonObject()
            }

            val mcpServers: JsonObject
            if (root.has("mcpServers")) {
                // A "mcpServers" value that is not an object makes getAsJsonObject throw, so the
                // outer catch shows the error dialog and returns false without writing.
                mcpServers = root.getAsJsonObject("mcpServers")
            } else {
                mcpServers = JsonObject()
                root.add("mcpServers", mcpServers)
            }

            val serverConfig = JsonObject()
            serverConfig.addProperty("command", this.getExecutablePath())
            serverConfig.addProperty("\$comment", buildSubsystemsNote())
            serverConfig.add("args", JsonArray())

            // add replaces any existing "ZendeNo" key and leaves other servers untouched.
            mcpServers.add("ZendeNo", serverConfig)

            // Parent folders are created for first-time installs; if creation fails, writeText
            // throws and the error path runs.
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

    protected fun showInstallMessage(parent: Component?, title: String, body: String) {
        if (!this.interactive) {
            DialogUtil.showMessage(parent, title, body, 1)
            return
        }

        // OK is passed as both the default and the preselected choice; only a COPY_TO_PATH result
        // copies the path.
        val choice = DialogUtil.showEnumDialog(
            parent, title, body,
            AlertChoice.OK,
            AlertChoice.OK,
            1
        )

        if (choice == AlertChoice.COPY_TO_PATH) {
            val stringSelection = StringSelection(getExecutablePath())
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            clipboard.setContents(stringSelection, stringSelection)
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("path.copied.to.clipboard.message"), null, 1)
        }
    }
}
