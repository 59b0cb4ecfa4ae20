package com.zendeno.frontend.integration.agents

import java.io.File

/**
 * The AI coding agents for which the ZendeNo MCP server can be set up, in the order they are
 * offered. toString gives the name shown to the user. Agents with a project scope can write their
 * configuration into a project directory instead of the user's configuration.
 */
enum class AgentTarget(private val displayName: String, val isProjectScoped: Boolean) {
    CLAUDE_CODE("Claude Code", true),
    CLAUDE_DESKTOP("Claude Desktop", false),
    CODEX("Codex", false),
    CURSOR("Cursor", true),
    GEMINI("Gemini CLI", false),
    JUNIE("Junie", true),
    JUNIE_SETTINGS("Junie (JetBrains IDE settings)", false),
    OPEN_CODE("OpenCode", true),
    GENERIC("Other AI agent", false);

    /**
     * Creates the integration that writes or shows this agent's configuration. A null projectDir
     * means the user's (global) configuration; it is ignored by agents without a project scope.
     */
    fun createInstaller(projectDir: File?): AgentIntegration {
        val dir = if (isProjectScoped) projectDir else null
        return when (this) {
            CLAUDE_CODE -> ClaudeCodeIntegration(this, dir)
            CLAUDE_DESKTOP -> ClaudeDesktopIntegration(this)
            CODEX -> CodexIntegration(this)
            CURSOR -> CursorIntegration(this, dir)
            GEMINI -> GeminiIntegration(this)
            JUNIE -> JunieIntegration(this, dir)
            JUNIE_SETTINGS -> JunieSettingsIntegration(this)
            OPEN_CODE -> OpenCodeIntegration(this, dir)
            GENERIC -> GenericAgentIntegration(this)
        }
    }

    override fun toString(): String {
        return displayName
    }

    companion object {
        @JvmStatic
        fun getAll(): List<AgentTarget> {
            return entries
        }
    }
}
