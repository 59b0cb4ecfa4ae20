/*
 * Runs a set of snapshot collectors side by side and feeds them one event stream drawn from a
 * recording. Every collector is launched first. Events are then written to the builder's
 * eventStreamer, either as one batch of cached arrays or as one write per recording chunk, and the
 * stream is finished last. Several collectors report results through the shared AtomicReference
 * fields, which hold their values once invoke returns.
 */
package com.zendeno.core.recording

import com.zendeno.core.config.model.RecordingHandle
import com.zendeno.core.deobfuscation.Deobfuscator
import com.zendeno.core.buffers.SlidingWindowList
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.openjdk.jmc.flightrecorder.internal.EventArray
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader

/**
 * Loads JFR events and streams them to the [SnapshotBuilder] collectors, which run concurrently.
 *
 * Events come from [eventArrays] when it is set; otherwise the recording is read chunk by chunk.
 */
internal class ChunkLoadingTask(
    private val eventArrays: AtomicReference<Array<EventArray>?>,
    private val chunks: AtomicReference<List<*>?>,
    private val raf: RandomAccessFile,
    private val builder: SnapshotBuilder,
    private val file: File,
    private val pairResult: AtomicReference<Pair<*, *>?>,
    private val executionSamples: AtomicReference<Boolean?>,
    private val monitorWaits: AtomicReference<Boolean?>,
    private val monitorEvents: SlidingWindowList<*>,
    private val monitorEnters: AtomicReference<Boolean?>,
    private val chunkReader: ChunkReader,
    private val socketIo: AtomicReference<Boolean?>,
    private val socketEvents: List<*>,
    private val fileIo: AtomicReference<Boolean?>,
    private val fileEvents: List<*>,
    private val classLoadEvents: List<*>,
    private val classLoadMap: HashMap<*, *>,
    private val exceptionEvents: List<*>,
    private val deobfuscator: Deobfuscator,
    private val recordingHandle: RecordingHandle,
    private val threadDumpMapA: HashMap<*, *>,
    private val threadDumpMapB: HashMap<*, *>
) : suspend (CoroutineScope) -> Unit {

    /**
     * withContext suspends until every launched child completes, so invoke returns only when all
     * collectors and the chunk reader are done. A failure in any child cancels the rest and is
     * rethrown here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // With the Unconfined dispatcher and UNDISPATCHED start, each launch runs its collector on
        // the calling thread up to its first suspension before the next line runs, so all
        // consumers are started before the first write below.
        withContext(Dispatchers.Unconfined) {
            launch(start = CoroutineStart.UNDISPATCHED) {
                // The collector gets this child coroutine as its scope.
                pairResult.set(builder.allocationTracker.collect(this))
            }
            launch(start = CoroutineStart.UNDISPATCHED) { builder.collectAllocations() }
            launch(start = CoroutineStart.UNDISPATCHED) { builder.collectObjectCounts() }
            launch(start = CoroutineStart.UNDISPATCHED) { executionSamples.set(builder.collectExecutionSamples()) }
            // Both monitor collectors are handed the same monitorEvents list.
            launch(start = CoroutineStart.UNDISPATCHED) { monitorWaits.set(builder.collectMonitorWaits(monitorEvents)) }
            launch(start = CoroutineStart.UNDISPATCHED) { monitorEnters.set(builder.collectMonitorEnters(monitorEvents)) }
            launch(start = CoroutineStart.UNDISPATCHED) { chunkReader.read(builder.eventStreamer) }
            launch(start = CoroutineStart.UNDISPATCHED) { socketIo.set(builder.collectSocketIO(socketEvents)) }
            launch(start = CoroutineStart.UNDISPATCHED) { fileIo.set(builder.collectFileIO(fileEvents)) }
            launch(start = CoroutineStart.UNDISPATCHED) { builder.collectClassLoads(classLoadEvents, classLoadMap) }
            launch(start = CoroutineStart.UNDISPATCHED) { builder.collectExceptions(exceptionEvents) }
            launch(start = CoroutineStart.UNDISPATCHED) { builder.collectThreadLifecycles() }
            launch(start = CoroutineStart.UNDISPATCHED) {
                builder.collectThreadDumps(deobfuscator, recordingHandle, threadDumpMapA, threadDumpMapB)
            }

            // The reference is read once, so the null check and the write use the same array even
            // if another thread changes it.
            val cachedArrays = eventArrays.get()
            if (cachedArrays != null) {
                builder.eventStreamer.write(cachedArrays)
            } else {
                // Throws NullPointerException if neither cached arrays nor chunks are set. With an
                // empty list the loop is skipped and the stream is finished with no writes. For 3
                // chunks the sublists are [0,1), [1,2) and [2,3).
                val totalChunks = chunks.get()!!.size
                for (i in 0 until totalChunks) {
                    // Checked before each chunk, so cancellation stops loading between chunks.
                    builder.checkCancelled()
                    val streamer = builder.eventStreamer
                    // Read one chunk at a time so the collectors can consume it before the next is loaded
                    val singleChunk = FlightRecordingLoader.readChunks(
                        NoOpRunnableC(),
                        FlightRecordingLoader.createChunkSupplier(raf, chunks.get()!!.subList(i, i + 1)),
                        true,
                        true
                    )
                    streamer.write(singleChunk)
                }
            }
            // Called on both paths, after the last write.
            builder.eventStreamer.finish()
        }
    }
}
