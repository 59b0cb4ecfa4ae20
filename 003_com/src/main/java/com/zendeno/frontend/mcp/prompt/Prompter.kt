package com.zendeno.frontend.mcp.prompt

import kotlin.Pair

/**
 * Abstraction for interactive prompts.
 * Two implementations exist: [ConsolePrompter] for terminal-based prompts
 * and [McpPrompter] for MCP elicitation.
 */
sealed class Prompter {
    /**
     * Prints a message, displays a list of options, and returns the
     * key of the selected option.
     *
     * @param message  text printed above the options
     * @param title    heading shown before the options
     * @param options  list of (key, display-label) pairs
     * @param default  key of the option that is selected by default
     */
    abstract fun askChoice(message: String, title: String, options: List<Pair<String, String>>, default: String): String

    /**
     * Prints a message and prompts for a string input.
     *
     * @param message  text printed before prompting the user
     * @param key      the key of the input field
     * @param title    label/question shown to the user
     * @param description description of the input
     */
    abstract fun askString(message: String, key: String, title: String, description: String): String

    /**
     * Reports whether prompts can be shown at all; callers need this before calling askChoice or
     * askString, because the MCP form of those calls fails when the client cannot answer.
     */
    abstract fun supportsElicitation(): Boolean
}
