/*
 * Writes the server entry into ~/.gemini/settings.json with the shared JSON writer and shows the
 * global notice only on success.
 */
package com.zendeno.frontend.integration.agents

import java.awt.Component
import java.io.File

class GeminiIntegration(agent: AgentTarget) : AgentIntegration(agent) {

    override fun install(parent: Component?) {
        super.install(parent)

        val configFile = File(System.getProperty("user.home"), ".gemini/settings.json")

        if (this.writeJsonMcpServerConfig(configFile)) {
            notifyGlobalInstall(configFile)
        }
    }
}
