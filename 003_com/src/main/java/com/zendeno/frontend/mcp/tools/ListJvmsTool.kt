/*
 * Answers the list_jvms tool call with a JSON object that describes JVMs, either local ones or
 * those inside a Docker container. handleCall picks the container report when containerNameOrId is
 * non-empty and the local report otherwise. Both reports stream through
 * ProfilerMcpServer.jsonMapper into a StringWriter and share writeJvmList, which writes the "jvms"
 * array and a "suggestedNextTools" hint. Attach errors from the container path are rethrown as
 * MissingArgumentException with their message.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.attach.AttachableVm
import com.zendeno.attach.VmProvider
import com.zendeno.frontend.docker.AttachFailure
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.ProfilerMcpServer.createToolSpecification
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema
import tools.jackson.core.JsonGenerator
import java.io.StringWriter

class ListJvmsTool {

    companion object {
        const val TOOL_NAME = "list_jvms"
    }

    private fun buildContainerJvmsReport(containerNameOrId: String): String {
        val writer = StringWriter()
        try {
            val jvms = ContainerAttacher(containerNameOrId).listJvms()
            // The generator is closed by use before writer.toString() runs, so the returned text
            // holds the finished object.
            ProfilerMcpServer.jsonMapper.createGenerator(writer).use {
                it.writeStartObject()
                it.writeStringProperty(
                    "description",
                    "JVMs running in the container '$containerNameOrId' with their container PIDs (NSpid)"
                )
                writeJvmList(it, jvms)
                it.writeEndObject()
            }
        } catch (e: AttachException) {
            throw MissingArgumentException(e.userMessage)
        } catch (e: AttachFailure) {
            throw MissingArgumentException(e.failureMessage)
        }
        return writer.toString()
    }

    /**
     * Only AttachableVm sessions are reported; other session kinds returned by the console are
     * dropped.
     */
    private fun buildLocalJvmsReport(): String {
        val writer = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            generator.writeStringProperty("description", "Locally running JVMs")

            val sessions = VmProvider.listAllVms(VmProvider.SessionScope.ALL_SESSIONS).map { AttachableVm.create(it) }
            val list = sessions.filterIsInstance<AttachableVm>()
            writeJvmList(generator, list)

            generator.writeEndObject()
        }
        return writer.toString()
    }

    private fun writeJvmList(
        generator: JsonGenerator,
        list: List<AttachableVm>
    ) {
        generator.writeArrayPropertyStart("jvms")
        list.forEach {
            generator.writeStartObject()
            generator.writeNumberProperty("pid", it.getId())
            generator.writeStringProperty("description", it.getDisplayName())
            // A JVM that cannot be attached to can still be heap dumped
            if (TargetResolver.protocolConflictMessage(it) != null) {
                generator.writeBooleanProperty("heapDumpOnly", true)
            }
            generator.writeEndObject()
        }
        generator.writeEndArray()
        // No hint is written for an empty list. With one offline JVM and one free JVM,
        // hasAttachable is true and the hint is "attach". If every JVM has a conflict, the hint is
        // "create_heap_dump".
        if (list.isNotEmpty()) {
            val hasAttachable = list.any { TargetResolver.protocolConflictMessage(it) == null }
            generator.writeStringProperty(
                "suggestedNextTools",
                if (hasAttachable) "attach"
                else "create_heap_dump"
            )
        }
    }

    fun createToolSpecification() =
        McpSchema.Tool.builder()
            .name(TOOL_NAME)
            .description(
                "List locally running JVMs or JVMs running in a Docker container with their command line and PID. " +
                        "Use the information to call attach or create_heap_dump."
            )
            .inputSchema(
                McpSchema.JsonSchema(
                    "object",
                    mapOf("containerNameOrId" to mapOf(
                        "type" to "string",
                        "description" to "Optionally specify the name or ID of a Docker container."
                    )),
                    emptyList(),
                    false,
                    emptyMap<String, Object>(),
                    emptyMap<String, Object>()
                )
            )
            .build()
            .let { createToolSpecification(it, ::handleCall) }

    private fun handleCall(exchange: McpSyncServerExchange, request: McpSchema.CallToolRequest): String {
        val containerNameOrId = request.stringArg("containerNameOrId")
        // A null argument and an empty string both fall back to the local listing.
        return if (containerNameOrId.isNullOrEmpty()) {
            buildLocalJvmsReport()
        } else {
            buildContainerJvmsReport(containerNameOrId)
        }
    }
}
