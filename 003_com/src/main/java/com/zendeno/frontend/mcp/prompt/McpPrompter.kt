/*
 * Turns Prompter questions into MCP elicitation requests sent to the client through the server
 * exchange. Each ask method builds a JSON-schema object with one required string property and
 * blocks on createElicitation. Any reply other than ACCEPT becomes a MissingArgumentException, and
 * the answer is read from the returned content under that property key.
 */
package com.zendeno.frontend.mcp.prompt

import com.zendeno.frontend.mcp.McpMessages
import com.zendeno.frontend.mcp.tools.MissingArgumentException

import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema

import kotlin.Pair

class McpPrompter(private val exchange: McpSyncServerExchange) : Prompter() {
    override fun supportsElicitation(): Boolean {
        // Null when the client declared no capabilities or no elicitation capability.
        val elicitation = exchange.clientCapabilities?.elicitation()
        // True for an elicitation capability that names neither form nor url mode, or one that
        // includes form; a url-only capability gives false.
        return elicitation != null && (
            elicitation.form() == null && elicitation.url() == null
            || elicitation.form() != null
        )
    }
    
    override fun askString(message: String, key: String, title: String, description: String): String {
        val request = McpSchema.ElicitRequest.builder()
            .message(message)
            .requestedSchema(
                mapOf(
                    "type" to "object",
                    "properties" to mapOf(
                        key to mapOf(
                            "type" to "string",
                            "title" to title,
                            "description" to description,
                        )
                    ),
                    "required" to arrayOf(key),
                )
            )
            .build()
        
        val result = exchange.createElicitation(request)
        checkAccepted(result)
        // A missing content map or key yields an empty string, and a non-string value is converted
        // with toString.
        return result.content()?.get(key)?.toString() ?: ""
    }

    override fun askChoice(message: String, title: String, options: List<Pair<String, String>>, default: String): String {
        val key = "choice"
        val request = McpSchema.ElicitRequest.builder()
            .message(message)
            .requestedSchema(
                mapOf(
                    "type" to "object",
                    "properties" to mapOf(
                        key to mapOf(
                            "type" to "string",
                            "title" to title,
                            "oneOf" to options.map { mapOf("const" to it.first, "title" to it.second) }.toTypedArray(),
                            "default" to default,
                        )
                    ),
                    "required" to arrayOf(key),
                )
            )
            .build()
        
        val result = exchange.createElicitation(request)
        checkAccepted(result)
        val chosen = result.content()?.get(key)
        // An answer that matches no option key falls back to default, e.g. options a and b with
        // reply c return default.
        return if (options.any { it.first == chosen }) chosen as String else default
    }

    /**
     * Runs before content is read, so a decline, a cancel or a null result ends the prompt with an
     * exception instead of a value.
     */
    private fun checkAccepted(result: McpSchema.ElicitResult?) {
        if (result?.action() != McpSchema.ElicitResult.Action.ACCEPT) {
            throw MissingArgumentException(McpMessages.getString("license.setup.cancelled"))
        }
    }
}
