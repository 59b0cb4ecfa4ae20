/*
 * Holds a tool's reply about a session and writes it as a single JSON object, leaving out empty
 * parts. The status is always written. The subsystems, snapshot info, temporary path, explanation
 * and loading phase appear only when they have content. snapshotInfo is written raw, so it must
 * already be valid JSON, such as SnapshotInfoSerializer's output. The companion builds the replies
 * for starting over and for polling.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.events.ProgressState
import com.zendeno.frontend.mcp.ProfilerMcpServer
import java.io.StringWriter

class ToolResponse(
    val status:SessionState,
    val availableSubsystems: List<String>,
    val suggestedNextTools: String,
    val temporarySnapshotPath: String,
    val explanationForUser: String,
    val snapshotInfo: String?,
) {
    /**
     * The duration is used only to add a time hint to the suggested tools.
     */
    fun toJson(recordingDurationSeconds:Int, progress: ProgressState?): String {
        val sw = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(sw).use { gen ->
            gen.writeStartObject()
            gen.writeStringProperty("status", status.mcpName)
            if (availableSubsystems.isNotEmpty()) {
                gen.writeArrayPropertyStart("availableSubsystems")
                for (s in availableSubsystems) gen.writeString(s)
                gen.writeEndArray()
            }
            if (snapshotInfo != null) {
                gen.writeName("snapshotInfo")
                // Written unescaped as a nested JSON value, not as a string.
                gen.writeRawValue(snapshotInfo)
            }
            // A non-blank path also adds a note that the snapshot will be deleted when the session
            // closes.
            if (temporarySnapshotPath.isNotBlank()) {
                gen.writeStringProperty("temporarySnapshotPath", temporarySnapshotPath)
                gen.writeStringProperty("temporarySnapshotPathInfo", "Already loaded. Will be deleted when session is closed. Copy to keep for later use.")
            }
            gen.writeNonBlankString("explanationForUser", explanationForUser)
            // Level 0 counts as no progress; at level 2, for example, the output is "2 of "
            // followed by MAX_LEVEL.
            if (progress != null && progress.level > 0) {
                gen.writeStringProperty(
                    "loadingPhase",
                    "${progress.level} of ${ProgressState.MAX_LEVEL}"
                )
            }
            // For example, ATTACHING with a duration of 30 gives "check_status in 30 seconds".
            // RECORDING does not show an expected time, so its text stays unchanged.
            gen.writeNonBlankString(
                "suggestedNextTools",
                if (suggestedNextTools.isNotBlank() && recordingDurationSeconds > 0 && status.isShowExpectedTime) "$suggestedNextTools in $recordingDurationSeconds seconds" else suggestedNextTools
            )

            gen.writeEndObject()
        }

        return sw.toString()
    }

    companion object ToolResponseFactory {
        /**
         * The default message is blank, so no explanation is written for it.
         */
        fun forPreparing(status: SessionState, message: String = ""): ToolResponse = ToolResponse(
            status = status,
            availableSubsystems = emptyList(),
            suggestedNextTools = "prepare_profiling to start a new recording, load_snapshot to load an existing snapshot, or attach to profile a running JVM",
            temporarySnapshotPath = "",
            explanationForUser = message,
            snapshotInfo = null,
        )

        fun forCheckStatus(status: SessionState, message: String): ToolResponse = ToolResponse(
            status = status,
            availableSubsystems = emptyList(),
            suggestedNextTools = "check_status",
            temporarySnapshotPath = "",
            explanationForUser = message,
            snapshotInfo = null,
        )
    }
}
