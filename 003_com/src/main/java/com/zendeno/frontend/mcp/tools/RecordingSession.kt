/*
 * Base class for sessions that record into their own directory under ProfilerMcpServer.tempDir and
 * then present the result as a snapshot. The constructor passes tempDir/<sessionId>/data.jps, or
 * heap_dump.hprof for heap dumps, to SnapshotSession. close deletes that directory unless
 * keepTempFiles is set. A stop request through statusText(true) runs under lock, and in the
 * RECORDING state the subclass's startRecording supplies the reply.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.ProfilerMcpServer
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class RecordingSession(
    sessionId: Int,
    explanation: ToolResponse,
    heapDump: Boolean = false
) : SnapshotSession(
    sessionId,
    true,
    sessionDirectory(sessionId).resolve(if (heapDump) HEAP_DUMP_FILE_NAME else DATA_FILE_NAME),
    null,
    explanation
) {

    companion object {
        private const val DATA_FILE_NAME = "data.jps"
        private const val HEAP_DUMP_FILE_NAME = "heap_dump.hprof"
        protected const val RECORDING_MESSAGE =
            "Recording has been started and will continue until the JVM terminates or until stopped with the check_status tool."

        private fun sessionDirectory(sessionId: Int): File {
            // mkdirs runs on every call. The constructor argument and snapshotFile2 both call
            // this, and both resolve to the same directory.
            val dir = ProfilerMcpServer.tempDir.resolve("$sessionId")
            dir.mkdirs()
            return dir
        }

        /**
         * A null id counts as not dead. Otherwise the process is dead when ProcessHandle.of finds
         * no live process.
         */
        fun isProcessDead(processId: Long?): Boolean = if (processId != null) {
            ProcessHandle.of(processId).isEmpty
        } else false
    }

    @Volatile
    protected var pid: Int? = null

    @Volatile
    protected var stopRequested: Boolean = false

    @Volatile
    var processId: Long? = null

    protected val lock = ReentrantLock()

    /**
     * Despite its name, this is the session directory. close deletes it recursively, along with
     * the recorded file inside it.
     */
    protected val snapshotFile2: File = sessionDirectory(sessionId)

    protected fun isProcessGone(): Boolean = isProcessDead(processId)

    /**
     * Runs the step; an exception is logged (unless the load was cancelled) and ends the session
     * with the given error message.
     */
    protected fun runReportingErrors(message: String, step: () -> Unit) {
        try {
            step()
        } catch (e: Exception) {
            // A cancelled load is not logged, but the status is still set to ERROR with the
            // message.
            if (!isLoadCancelled) {
                ProfilerMcpServer.logError(e)
            }
            status = ToolResponse.forPreparing(SessionState.ERROR, message)
        }
    }

    override fun close() {
        super.close()
        if (!ProfilerMcpServer.keepTempFiles) {
            snapshotFile2.deleteRecursively()
        }
    }

    protected abstract fun startRecording(): ToolResponse

    override fun statusText(stop: Boolean): String {
        return if (stop) {
            // The lock keeps the status read and the chosen response together across concurrent
            // stop requests.
            lock.withLock {
                val current = status
                val response = when (current.status) {
                    // In these states a stop request changes nothing, and the current status is
                    // returned as is.
                    SessionState.NO_SESSION, SessionState.FILE_NOT_FOUND, SessionState.ERROR, SessionState.DUMPING_HEAP, SessionState.STOP_PENDING,
                        SessionState.LOADING, SessionState.DATA_READY -> current

                    SessionState.ATTACHING -> withStopError(current, "Could not stop recording. Profiling has not been started yet.")
                    SessionState.PREPARED -> withStopError(current, "Could not stop recording. The JVM has not been started yet.")
                    SessionState.STARTED -> withStopError(current, "Could not stop recording. The recording has not been started yet.")
                    SessionState.RECORDING -> startRecording()
                }
                // The return inside withLock leaves statusText directly, after the lock is
                // released.
                return response.toJson(pollSeconds, loadingPhase)
            }
        } else {
            progressMessage
        }
    }

    private fun withStopError(response: ToolResponse, message: String): ToolResponse {
        return ToolResponse.forCheckStatus(
            response.status,
            message + (if (response.explanationForUser.isNotBlank()) " " else "") + response.explanationForUser
        )
    }

    override fun supportsStop(): Boolean = true

}
