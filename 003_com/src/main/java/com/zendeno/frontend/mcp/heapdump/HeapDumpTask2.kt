/*
 * Runs a heap dump of the JVM with a given PID as a recording session. startLoadAsync turns the
 * PID into an attachable VM and stores it in agent before the superclass start. loadIfAvailable
 * then uses that agent to write the heap to snapshotFile and hands over to the superclass. If
 * either step fails, status becomes an ERROR response, and both steps refresh lastAccessNanos.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.attach.AttachableVm
import com.zendeno.core.data.source.SilentException
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.RecordingSession
import com.zendeno.frontend.mcp.tools.SessionState
import com.zendeno.frontend.mcp.tools.TargetResolver
import com.zendeno.frontend.mcp.tools.ToolResponse

/**
 * Task that attaches to the JVM with the given PID and dumps its heap to the snapshot file.
 *
 * @param sessionId The ID of this session.
 * @param processId The PID of the JVM to connect to.
 */
class HeapDumpTask2(
    sessionId: Int,
    processId: Long,
) : RecordingSession(
        sessionId,
        ToolResponse.forCheckStatus(SessionState.DUMPING_HEAP, ""),
        true
    ) {
    /**
     * Set only once startLoadAsync finds the PID; if that lookup fails it stays null, and
     * loadIfAvailable then throws and ends in ERROR.
     */
    private var agent: AttachableVm? = null

    init {
        this.processId = processId
    }

    override fun loadIfAvailable() {
        val message = "An error occurred dumping to heap of PID $processId"
        try {
            (agent ?: throw IllegalStateException()).dumpHeap(snapshotFile.absolutePath, false)
        } catch (e: Exception) {
            // Cancelled or silent failures are not logged, but they still end in the ERROR status.
            if (!isLoadCancelled && e !is SilentException) {
                ProfilerMcpServer.logError(e)
            }
            status = ToolResponse.forPreparing(SessionState.ERROR, message)
        } finally {
            // This runs in finally, so the access time is refreshed on failure as well.
            lastAccessNanos = System.nanoTime()
        }
        // The superclass step runs even after an ERROR status was set above.
        super.loadIfAvailable()
    }

    override fun startLoadAsync() {
        val message = "An error occurred finding PID $processId"
        try {
            val jvm = TargetResolver.findJvmByPid(processId!!)
            if (jvm == null) {
                // An unknown PID takes its status from pidError and skips the superclass start, so
                // agent stays null.
                status = TargetResolver.pidError(processId)
                return
            }
            agent = jvm
            super.startLoadAsync()
        } catch (e: Exception) {
            if (!isLoadCancelled && e !is SilentException) {
                ProfilerMcpServer.logError(e)
            }
            status = ToolResponse.forPreparing(SessionState.ERROR, message)
        } finally {
            lastAccessNanos = System.nanoTime()
        }
    }

    override fun startRecording(): ToolResponse {
        // No recording starts here; the caller gets the current status.
        return status
    }

    override fun statusText(
        doNotSaveSnapshot: Boolean
    ): String {
        // The flag is ignored; only the progress message is returned.
        return progressMessage
    }
}
