/*
 * Base for sessions that connect to a JVM's agent, record and save a snapshot to snapshotFile.
 * startLoadAsync runs the subclass attach step first. loadIfAvailable runs finishRecording, in
 * which a subclass connects through startRecording(settings) and saveSnapshot then blocks until a
 * stop arrives. Two latches coordinate the threads. stopLatch is released by a stop request, by VM
 * termination or by a final connection state. snapshotSaved is released by a successful write, by
 * a save error or by a final state.
 */
package com.zendeno.frontend.mcp.session

import com.zendeno.core.base.client.RemoteConnection as Connector
import com.zendeno.core.comm.events.ConnectionEvent
import com.zendeno.core.comm.events.ConnectionListener
import com.zendeno.core.comm.protocol.ConnectionLostState
import com.zendeno.core.comm.recording.RecordingController
import com.zendeno.core.recording.ExitMode as ExitAction
import com.zendeno.core.protocol.recording.SessionRequest as SessionSettings
import com.zendeno.core.snapshot.SnapshotContext
import com.zendeno.core.engine.SnapshotSource
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.SessionState
import com.zendeno.frontend.mcp.tools.SnapshotSession
import com.zendeno.frontend.mcp.tools.ToolResponse
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

sealed class RecordingSession(id: Int, pid: Long?, status: ToolResponse) : com.zendeno.frontend.mcp.tools.RecordingSession(id, status) {
    @Volatile
    protected var recorder: RecordingController? = null

    private val stopLatch = CountDownLatch(1)
    private val snapshotSaved = CountDownLatch(1)
    @Volatile
    private var terminated: Boolean = false
    /**
     * A session request built from the base config, with VM exit set to save a snapshot.
     * RecordingController reads it through a supplier.
     */
    protected val snapshot: SessionSettings

    protected val listener = ConnectionListener { event ->
        onEvent(this, event)
    }

    init {
        processId = pid
        val config = RecordingConfigs.getConfig()
        this.sessionInfo = config
        snapshot = config.buildSessionInfo(false).apply {
            setVmExitHandling(ExitAction.SAVE_SNAPSHOT)
        }
    }

    /**
     * This override handles the stop request. It needs a recorder, moves the status to
     * STOP_PENDING and releases stopLatch. An unavailable session returns its current status
     * unchanged.
     */
    override fun startRecording(): ToolResponse {
        lock.withLock {
            if (!isUnavailable()) {
                if (recorder == null) return ToolResponse.forPreparing(SessionState.ERROR, "Cannot stop recording. Recording has not started yet.")
                status = ToolResponse.forCheckStatus(SessionState.STOP_PENDING, "Stopped recording. Expecting data snapshot.")
                stopLatch.countDown()
            }
        }
        return status
    }

    override fun startLoadAsync() {
        attach()
        super.startLoadAsync()
    }

    override fun loadIfAvailable() {
        finishRecording()
        super.loadIfAvailable()
    }

    protected abstract fun attach()

    protected open fun finishRecording() {
        saveSnapshot()
    }

    protected fun saveSnapshot() {
        // The wait runs without the lock and has no timeout, so the stop request can take the lock
        // and release this latch.
        stopLatch.await()
        lock.withLock {
            runReportingErrors(SAVE_ERROR_MESSAGE) {
                val recorder = recorder
                // Saving needs a connected recorder; otherwise an error status is set, unless the
                // session is already unavailable.
                if (!isUnavailable() && recorder != null && recorder.isConnected) {
                    val config = sessionInfo!!
                    val filter = SnapshotContext.create(config.viewSettings, recorder.dumpManager() as SnapshotSource)
                    // Only the success callback sets this flag.
                    var flag = false
                    recorder.dumpManager().writeSnapshot(snapshotFile, filter, terminated, true, {
                        flag = true
                        snapshotSaved.countDown()
                    }, { err ->
                        onSaveError(this, err)
                    }) { }
                    // Waits up to one hour. After a timeout, execution continues and the recorder
                    // is still closed.
                    snapshotSaved.await(1, TimeUnit.HOURS)
                    recorder.close()
                    // Success requires both the callback and an existing file.
                    if (flag && snapshotFile.isFile) {
                        status = ToolResponse.forCheckStatus(SessionState.LOADING, "Loading snapshot")
                    } else if (!isUnavailable()) {
                        status = ToolResponse.forPreparing(SessionState.ERROR, SAVE_ERROR_MESSAGE)
                    }
                } else if (!isUnavailable()) {
                    status = ToolResponse.forPreparing(SessionState.ERROR, SAVE_ERROR_MESSAGE)
                }
            }
        }
    }

    protected fun startRecording(sessionParams: Connector.ConnectionSettings) {
        // Controller built with the snapshot supplier and the listener. The field is set before
        // CPU and probe recording are switched on.
        val recorder = RecordingController(sessionParams, 10, { snapshot }, true, listener)
        this.recorder = recorder
        // CPU data is recorded when CPU recording is enabled or when any probe is present.
        if (RecordingConfigs.isCpuRecordingEnabled() || RecordingConfigs.getPayloads().isNotEmpty()) recorder.recordCpuData(true)
        RecordingConfigs.getPayloads().forEach {
            recorder.recordPayload(true, it.name)
        }
        lock.withLock {
            status = ToolResponse.forCheckStatus(
                SessionState.RECORDING,
                "Recording has been started and will continue until the JVM terminates or until stopped with the check_status tool."
            )
        }
    }

    private fun onEvent(session: RecordingSession, event: ConnectionEvent) {
        val oldState = event.oldState
        // On VM termination, only the stop latch is released, so saveSnapshot still writes the
        // snapshot with terminated set. Other final states also release snapshotSaved, so a
        // pending save does not wait for the timeout.
        if (oldState is ConnectionLostState && oldState.isVmTerminated) {
            session.terminated = true
            session.stopLatch.countDown()
        } else if (event.newState.isFinal) {
            session.stopLatch.countDown()
            session.snapshotSaved.countDown()
        }
    }

    /**
     * Logs the event, sets the error status and releases the save wait so that saveSnapshot can
     * continue.
     */
    private fun onSaveError(session: RecordingSession, event: ConnectionEvent) {
        ProfilerMcpServer.logInfo("error saving snapshot $event")
        session.status = ToolResponse.forPreparing(SessionState.ERROR, SAVE_ERROR_MESSAGE)
        session.snapshotSaved.countDown()
    }

    companion object {
        private const val SAVE_ERROR_MESSAGE = "An error occurred while saving the snapshot"
    }
}
