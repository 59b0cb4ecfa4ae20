package com.zendeno.frontend.mcp.session

import com.zendeno.core.connection.attach.AttachConnection
import com.zendeno.frontend.mcp.tools.ToolResponse

/**
 * A recording session on a local JVM: attach() loads or finds the agent and sets attachResult;
 * a failed attach leaves the error status and nothing is recorded.
 */
abstract class AttachRecordingSession(id: Int, pid: Long, status: ToolResponse, private val options: String?) : RecordingSession(id, pid, status) {
    @Volatile
    protected var attachResult: AttachConnection.AttachResult? = null

    /** The VM options for the session settings; null when none were given. */
    protected fun jvmOptions(): String? = options

    override fun finishRecording() {
        val result = attachResult
        // Without an attach result saveSnapshot would wait for a stop that no recorder can release.
        if (result == null || status.status.isClosed) return
        startRecording(result.parameters)
        super.finishRecording()
    }
}
