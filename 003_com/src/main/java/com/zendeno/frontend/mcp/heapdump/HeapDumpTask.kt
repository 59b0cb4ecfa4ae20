/*
 * Dumps the heap of a JVM inside a container into the session's snapshot file, then leaves loading
 * to `RecordingSession`. `startLoadAsync` creates the `ContainerAttacher` first, and the parent
 * start runs only if that succeeds. Each `loadIfAvailable` call looks up the JVM and saves a dump
 * once the JVM is found. Failures become the status under the lock, and the parent load runs only
 * while that status is not closed.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.attach.AttachableVm
import com.zendeno.frontend.mcp.tools.AttachException
import com.zendeno.frontend.mcp.tools.ContainerAttacher
import com.zendeno.frontend.mcp.tools.RecordingSession
import com.zendeno.frontend.mcp.tools.SessionState
import com.zendeno.frontend.mcp.tools.ToolResponse
import kotlin.concurrent.withLock

class HeapDumpTask(
    id: Int,
    private val containerNameOrId: String,
    pid: Long?,
) : RecordingSession(id, ContainerAttacher.attachingError, true) {
    private var dumper: ContainerAttacher? = null

    init {
        // `processId` can be null; it is handed as-is to `findJvm`.
        processId = pid
    }

    override fun startLoadAsync() {
        try {
            dumper = ContainerAttacher(containerNameOrId)
            // Reached only after the attacher has been created. An `AttachException` skips the
            // parent start and sets an ERROR status instead.
            super.startLoadAsync()
        } catch (e: AttachException) {
            status = ToolResponse.forPreparing(SessionState.ERROR, e.userMessage)
        }
    }

    override fun loadIfAvailable() {
        // A null attacher means `startLoadAsync` failed, so nothing is attempted.
        val attacher = dumper ?: return
        try {
            val jvm: AttachableVm? = attacher.findJvm(processId)
            // If the JVM is not found yet, the call records the not-found status and takes no
            // dump.
            if (jvm == null) {
                // still waiting...
                lock.withLock { status = ContainerAttacher.notFoundError(containerNameOrId, processId) }
            } else if (!status.status.isClosed) {
                attacher.saveDump(jvm, snapshotFile)
            }
        } catch (e: Exception) {
            // Any exception from the lookup or the dump replaces the status under the lock.
            lock.withLock { status = ContainerAttacher.fromException(e) }
        }
        // If the status is still open here, the parent's load step proceeds.
        if (!status.status.isClosed) {
            super.loadIfAvailable()
        }
    }

    /**
     * Starts nothing; the dump is driven by `loadIfAvailable`.
     */
    override fun startRecording(): ToolResponse {
        return status
    }

    override fun statusText(detailed: Boolean): String {
        // The `detailed` flag is ignored, and the progress message is always returned.
        return progressMessage
    }
}
