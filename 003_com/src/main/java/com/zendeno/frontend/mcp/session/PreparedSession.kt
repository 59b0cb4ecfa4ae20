/*
 * Follows a recording in a JVM that was started with the prepared -agentpath option by polling
 * marker files in snapshotFile2. getSnapshotFile gives the prepare tool its record target.
 * loadIfAvailable then loops under the lock and reads markers through readMarker. It moves the
 * status from PREPARED through STARTED and RECORDING to LOADING or ERROR, then hands over to the
 * base class's loading. startRecording sends a command to the agent and sets STOP_PENDING, which
 * matches what its own comment calls stopping the recording.
 */
package com.zendeno.frontend.mcp.session

import com.zendeno.core.connection.CommandRequests
import com.zendeno.core.events.AgentComEvent as CommandEvent
import com.zendeno.core.connection.command.CommandHandler
import com.zendeno.core.data.LoadInfo
import com.zendeno.frontend.SessionSettingsFactory
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.RecordingSession
import com.zendeno.frontend.mcp.tools.SessionState
import com.zendeno.frontend.mcp.tools.ToolResponse
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

/**
 * A durationSeconds of 0 makes the recording messages report no time limit.
 */
class PreparedSession(id: Int, private val delaySeconds: Long, private val durationSeconds: Long) :
    RecordingSession(id, ToolResponse.forCheckStatus(SessionState.PREPARED, "The profiling session has been prepared and is waiting for a process started with the previously supplied -agentpath VM option.")) {
    companion object {
        const val JVM_STARTED_MARKER = "jvm_started"
        const val RECORDING_STARTED_MARKER = "recording_started"
        const val RECORDING_FINISHED_MARKER = "recording_finished"
        const val JVM_STOPPED_MARKER = "jvm_stopped"
    }

    /**
     * Parsed from a marker's first line, split on ';' as pid;start time;port;flag. For example,
     * "42;5000;9000;true" gives pid 42, start 5000, port 9000 and true.
     */
    private data class MarkerContent(val pid: Long, val startInMills: Long, val port: Int, val ipv6: Boolean)

    private fun readMarker(markerFile: File): MarkerContent? {
        /**
         * The initial 200 ms pause gives the writer time to fill a marker file that may already be
         * visible.
         */
        Thread.sleep(200)
        //Retries if the marker cannot be read yet
        repeat(3) {
            try {
                //parse marker
                val split = markerFile.readLines().firstOrNull()?.split(';')
                if (split != null && split.size >= 4) {
                    val pid = split[0].toLongOrNull()
                    val startInNanos = split[1].toLongOrNull()
                    val port = split[2].toIntOrNull()
                    val ipv6 = split[3].toBoolean()
                    if (pid != null && startInNanos != null && port != null) {
                        return MarkerContent(pid, startInNanos, port, ipv6)
                    }
                }
            } catch(_: Exception) {
                Thread.sleep(500)
            }
        }
        return null
    }

    override fun loadIfAvailable() {
        //Parses the marker to obtain PID and port
        val jvmStartedMarker = snapshotFile2.resolve(JVM_STARTED_MARKER)
        val recordingStartedMarker = snapshotFile2.resolve(RECORDING_STARTED_MARKER)
        val recordingFinishedMarker = snapshotFile2.resolve(RECORDING_FINISHED_MARKER)
        val jvmStoppedMarker = snapshotFile2.resolve(JVM_STOPPED_MARKER)

        var jvmStartedTime: Long? = null
        var recordingStartedTime: Long? = null

        // Polls every 100 ms until the session becomes unavailable or a break ends the loop. Both
        // exits reach super.loadIfAvailable().
        while(!isUnavailable()) {
            lock.withLock {
                // Once recordingStartedTime is set, this block is skipped. The recording_started
                // marker therefore wins over jvm_started and is read only once.
                if (recordingStartedTime == null) {
                    if (recordingStartedMarker.isFile) {
                        //Recording started
                        val markerContent = readMarker(recordingStartedMarker)
                        // If the marker can't be parsed, the current time stands in and processId,
                        // pid and stopRequested keep their old values.
                        recordingStartedTime = if (markerContent != null) {
                            processId = markerContent.pid
                            pid = markerContent.port
                            stopRequested = markerContent.ipv6
                            markerContent.startInMills
                        } else {
                            //Use current time as fallback
                            System.currentTimeMillis()
                        }
                    } else if (jvmStartedMarker.isFile) {
                        //Report the remaining recording delay measured from jvmStartedTime
                        if (jvmStartedTime == null) {
                            // Read only on the first pass that sees the jvm_started marker; later
                            // passes reuse jvmStartedTime.
                            val markerContent = readMarker(jvmStartedMarker)
                            jvmStartedTime = if (markerContent != null) {
                                processId = markerContent.pid
                                pid = markerContent.port
                                stopRequested = markerContent.ipv6
                                markerContent.startInMills
                            } else {
                                //Use current time as fallback
                                System.currentTimeMillis()
                            }
                        }
                        // A JVM that exits before recording starts ends the loop with ERROR.
                        if (isProcessGone()) {
                            status = ToolResponse.forPreparing(SessionState.ERROR)
                            break
                        }
                        // Integer division truncates here. With delaySeconds 30 and 12,500 ms
                        // since JVM start, 30 - 12 = 18 seconds are reported, and the value turns
                        // negative if recording_started is late.
                        val remainingSeconds = delaySeconds - (System.currentTimeMillis() - jvmStartedTime) / 1000
                        status = ToolResponse.forCheckStatus(SessionState.STARTED, "JVM has been started. Recording is delayed for another $remainingSeconds seconds.")
                    }
                }
                // Runs in the same pass that first sets recordingStartedTime, so a finish that is
                // already visible is handled without another wait.
                if (recordingStartedTime != null) {
                    if (jvmStoppedMarker.isFile || recordingFinishedMarker.isFile || isProcessGone()) {
                        // Gives LOADING only if the snapshot file exists; a stopped JVM without
                        // one is an error.
                        status = if (snapshotFile.isFile) {
                            ToolResponse.forCheckStatus(
                                SessionState.LOADING, "Loading snapshot file. Data will be available soon."
                            )
                        } else {
                            ToolResponse.forPreparing(SessionState.ERROR)
                        }
                        break
                    }
                    // Relies on SessionState's ordering, so a state later than RECORDING is kept
                    // and not replaced by the progress message.
                    if (status.status <= SessionState.RECORDING) {
                        val message = if (durationSeconds != 0L) {
                            // For example, durationSeconds 60 and 15,999 ms elapsed gives 60 - 15
                            // = 45 seconds.
                            val remainingSeconds =
                                durationSeconds - (System.currentTimeMillis() - recordingStartedTime!!) / 1000
                            "Recording has been started and will continue for $remainingSeconds seconds, until the JVM terminates, or until stopped with the check_status tool."
                        } else {
                            "Recording has been started and will continue until the JVM terminates or until stopped with the check_status tool."
                        }
                        status = ToolResponse.forCheckStatus(SessionState.RECORDING, message)
                    }
                }
            }
            Thread.sleep(100)
        }
        super.loadIfAvailable()
    }

    /**
     * The returned file is what the -agentpath option names after record=.
     */
    fun getSnapshotFile(): File {
        return RecordingConfigs.createConfig(snapshotFile2, snapshotFile, delaySeconds, durationSeconds)
    }

    /**
     * Sends a command to the port held in pid and waits up to 7 seconds for a COMMAND_PROCESSED
     * event. No event in time, or no positive pid, returns ERROR without changing status. If the
     * process is already gone, no command is sent and the status goes straight to STOP_PENDING.
     */
    override fun startRecording(): ToolResponse {
        if (!isProcessGone()) {
            //Stop recording
            try {
                val currentPID = pid
                var success = false
                if (currentPID != null && currentPID > 0) {
                    val latch = CountDownLatch(1)
                    val sessionSettings = SessionSettingsFactory.create(jvmOptions())
                    CommandRequests.create(
                        sessionSettings,
                        currentPID,
                        7,
                        object: CommandHandler {
                            override fun isFinishAutomatedRecording(): Boolean {
                                return true
                            }

                            override fun handleLoadInfo(loadInfo: LoadInfo): Nothing? {
                                return null
                            }
                        }, { event ->
                            if (event.type == CommandEvent.EventType.COMMAND_PROCESSED) {
                                success = true
                                latch.countDown()
                            }
                        }, false
                    ).execute()
                    // The await result is ignored; only success, set by the event callback,
                    // decides the outcome.
                    latch.await(7, TimeUnit.SECONDS)
                }
                if (!success) {
                    return ToolResponse.forCheckStatus(SessionState.ERROR, "An error occurred while trying to stop recording.")
                }
            } catch (e: Exception) {
                ProfilerMcpServer.logError(e)
                return ToolResponse.forCheckStatus(SessionState.ERROR, "An error occurred while trying to stop recording: $e.")
            }
        }
        status = ToolResponse.forCheckStatus( SessionState.STOP_PENDING, "Stopped recording. Expecting data snapshot.")
        return status
    }
}
