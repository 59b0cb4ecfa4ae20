/*
 * Answers Prompter questions on the install4j text console: each ask method prints the message and
 * a blank line, then reads either a chosen option index or a line of text from the shared
 * ConsoleImpl instance.
 */
package com.zendeno.frontend.mcp.prompt

import com.install4j.runtime.installer.helper.console.ConsoleImpl

import kotlin.Pair

class ConsolePrompter : Prompter() {
    override fun supportsElicitation(): Boolean {
        return true
    }
    
    override fun askChoice(message: String, title: String, options: List<Pair<String, String>>, default: String): String {
        val console = ConsoleImpl.getInstance()
        console.println(message)
        console.println()
        val labels = options.map { it.second }.toTypedArray()
        // Yields -1 when no option key equals default, and that value is passed on as the default
        // index.
        val defaultIdx = options.indexOfFirst { it.first == default }
        val idx = console.askOption(
            "$title:",
            labels,
            null,
            defaultIdx,
            false,
            true,
        )
        // Maps the returned index back to its option key, e.g. options [(a, Yes), (b, No)] with
        // index 1 return b.
        return options[idx].first
    }

    override fun askString(message: String, key: String, title: String, description: String): String {
        val console = ConsoleImpl.getInstance()
        console.println(message)
        console.println()
        val response = console.askString("$title:", null)
        return response
    }
}
