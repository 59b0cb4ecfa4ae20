/*
 * A console wizard that asks which coding agent to configure and, for project-scoped agents,
 * whether to configure it globally or for a project directory, then runs that agent's installer.
 * showWelcome only prints the greeting; runWizard does the prompting and installation and lets
 * UserCanceledException from the console prompts propagate.
 */
package com.zendeno.frontend.mcp2;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.MessageStatus;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.frontend.integration.agents.AgentIntegration;
import com.zendeno.frontend.integration.agents.AgentTarget;
import com.zendeno.frontend.mcp.McpMessages;

import java.awt.Component;
import java.io.File;
import java.util.List;

/**
 * Console-based configuration wizard for the MCP server integration.
 *
 * The agents to choose from are taken from {@link AgentTarget}.
 */
public class McpIntegrationWizard {

	/**
	 * Shows the welcome message.
	 */
	public void showWelcome() {
		ConsoleImpl.getInstance().println(McpMessages.getText("mcp.integration.wizard.welcome.console",
			"Welcome to the ZendeNo MCP integration wizard!\n\n" +
			"This wizard configures an AI coding agent to use the ZendeNo MCP server\n" +
			"for profiling and snapshot analysis.\n"));
	}

	/**
	 * Prompts for the agent to configure and runs the integration.
	 */
	public void runWizard(File integrationFolder) throws UserCanceledException {
		ConsoleImpl console = ConsoleImpl.getInstance();

		List<AgentTarget> agents = AgentTarget.getAll();
		String[] agentDescriptions = agents.stream()
			.map(AgentTarget::toString)
			.toArray(String[]::new);

		// The returned index is used directly on agents, whose order matches the descriptions
		// array built from it.
		int agentIndex = console.askOption(McpMessages.getString("mcp.choose.agent.console"), agentDescriptions, null, -1, false, true);

		AgentTarget agent = agents.get(agentIndex);

		// Stays null for global scope or for agents that aren't project-scoped, and null is then
		// passed to createInstaller.
		File projectDir = null;
		if (agent.isProjectScoped()) {
			int scopeIndex = console.askOption(McpMessages.getString("mcp.choose.scope.console"), new String[] {
				McpMessages.getString("mcp.scope.global.console"),
				McpMessages.getString("mcp.scope.project.console")
			}, null, 0, false, true);
			// Index 1 is the project option, by the order of the array above.
			if (scopeIndex == 1) {
				// Repeats until an existing directory is entered; empty input or a path that isn't
				// a directory prints an error and asks again, offering the working directory as
				// default.
				while (projectDir == null) {
					String dirPath = console.askPath(McpMessages.getString("mcp.enter.project.dir.console"), System.getProperty("user.dir"));
					if (dirPath == null || dirPath.trim().isEmpty()) {
						console.println(McpMessages.getString("mcp.project.dir.required.console"), MessageStatus.ERROR);
					} else {
						File candidate = new File(dirPath.trim());
						if (candidate.isDirectory()) {
							projectDir = candidate;
						} else {
							console.println(McpMessages.getString("mcp.project.dir.invalid.console"), MessageStatus.ERROR);
						}
					}
				}
			}
		}

		AgentIntegration agentLog = agent.createInstaller(projectDir);
		agentLog.setConfigFile(integrationFolder);
		// The console has no clipboard choice: the result is shown as a plain message.
		agentLog.setInteractive(false);
		// No parent component exists in console mode, so null is passed.
		agentLog.install((Component)null);
	}
}
