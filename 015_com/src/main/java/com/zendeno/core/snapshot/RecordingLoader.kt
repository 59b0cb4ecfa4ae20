/*
 * Loads a flight recording into a FileLoadCoroutine by launching one reader coroutine per event
 * kind and then feeding events into the parser's event streams. Each reader writes its result or
 * flag into a field of the owner. The readers start undispatched, so each one runs up to its first
 * suspension before load moves on and before any event is dispatched. Events come either from
 * preloaded chunks or from the file one chunk at a time. In both cases closeAll follows the last
 * dispatch.
 */
package com.zendeno.core.snapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.openjdk.jmc.flightrecorder.internal.EventArray
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader

class RecordingLoader(private val owner: FileLoadCoroutine) {
    suspend fun load(scope: CoroutineScope) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // collectAll receives this child coroutine's scope, and its result is stored in
            // pairResult.
            owner.pairResult = JfrSnapshotParser.createStatsCollector(
                owner.parser
            ).collectAll(this)
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.parser.readAllocationSamples()
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.parser.readHeapStats()
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.cpuFlag = owner.parser.readCpuSamples()
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The monitor-wait and monitor-enter readers are both given the same owner.buffer.
            owner.monitorWaitsFlag = owner.parser.readMonitorWaits(
                owner.buffer
            )
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.monitorEntersFlag = owner.parser.readMonitorEnters(
                owner.buffer
            )
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The thresholds read from the same event streams that the dispatch below feeds.
            owner.thresholds.loadThresholds(
                JfrSnapshotParser.getEventStreams(
                    owner.parser
                )
            )
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.socketFlag = owner.parser.readSocketIO(owner.socketList)
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.fileFlag = owner.parser.readFileIO(owner.fileList)
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.parser.readClassLoads(
                owner.classList, owner.classMap
            )
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.parser.readExceptions(
                owner.exceptionList
            )
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.parser.readThreadLifecycle()
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            owner.parser.readThreadDumps(
                owner.config,
                owner.threadDump,
                owner.threadMap,
                owner.statsMap
            )
        }

        // Reading chunks into a local once lets the null check and the dispatch see the same
        // value.
        val chunkSeq = owner.chunks
        if (chunkSeq != null) {
            JfrSnapshotParser.getEventStreams(owner.parser).dispatch(chunkSeq)
            JfrSnapshotParser.getEventStreams(owner.parser).closeAll()
            // This return skips reading the file, because the preloaded chunks were already
            // dispatched and the streams closed.
            return
        }

        // No preloaded events: read and dispatch the recording one chunk at a time
        val indices = owner.chunkIndices
        // With three indices, subList(i, i + 1) yields one-element lists, so there are three
        // separate readChunks calls, each preceded by a cancellation check.
        for (chunkIdx in indices.indices) {
            JfrSnapshotParser.checkCancelledStatic(owner.parser)
            JfrSnapshotParser.getEventStreams(owner.parser).dispatch(
                FlightRecordingLoader.readChunks(
                    ChunkSupplierTask(),
                    FlightRecordingLoader.createChunkSupplier(
                        owner.file, indices.subList(chunkIdx, chunkIdx + 1)
                    ),
                    true,
                    true
                )
            )
        }
        // If there are no indices, the streams are closed without any dispatch.
        JfrSnapshotParser.getEventStreams(owner.parser).closeAll()
    }
}
