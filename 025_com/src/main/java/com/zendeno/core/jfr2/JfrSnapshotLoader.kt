package com.zendeno.core.jfr2

import com.zendeno.agent.util.collection.primitive.CounterArray
import com.zendeno.core.config.ProbeConfig
import com.zendeno.core.jfr.session.SessionContext
import com.zendeno.core.jfr2.events.ChunkEntry
import com.zendeno.core.jfr2.events.ChunkHandle
import com.zendeno.core.jfr2.events.ClassEvent
import com.zendeno.core.paging.PagedList
import com.zendeno.core.model.CallNode
import com.zendeno.core.model.ClassControlObject
import com.zendeno.core.model.ClassInfo
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo
import org.openjdk.jmc.flightrecorder.internal.EventArray
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader

class JfrSnapshotLoader {

    // Starts one analysis task per result on the unconfined dispatcher, then feeds the
    // already loaded event arrays, or else the chunks one at a time, into the event dispatcher.
    private suspend fun readChunkArrays(
        eventArrays: AtomicReference<Array<EventArray>?>,
        chunkInfos: List<ChunkInfo>,
        randomAccessFile: RandomAccessFile,
        timeRange: AtomicReference<Pair<CounterArray, CounterArray>?>,
        hasExecutionSamples: AtomicReference<Boolean?>,
        hasMonitorWaits: AtomicReference<Boolean?>,
        pagedWaitEvents: PagedList,
        hasMonitorEnter: AtomicReference<Boolean?>,
        cpuAccumulator: ChunkSink,
        hasFileIo: AtomicReference<Boolean?>,
        fileIoEvents: List<ChunkEntry>,
        hasSocketIo: AtomicReference<Boolean?>,
        socketIoEvents: List<ChunkEntry>,
        classLoadEvents: List<ClassEvent>,
        classInfoMap: HashMap<String, ClassControlObject>,
        chunkHandles: List<ChunkHandle>,
        probeConfig: ProbeConfig,
        sessionContext: SessionContext,
        threadRootNodes: HashMap<Pair<Long, String>, CallNode>,
        classesByName: HashMap<String, ClassInfo>
    ) {
        // Unconfined plus UNDISPATCHED runs each launched body in the calling thread up to its
        // first suspension, so every collector is started and waiting before the first dispatch
        // below; withContext returns only after all of them complete.
        withContext(Dispatchers.Unconfined) {
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x1(timeRange, this@JfrSnapshotLoader))
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x6(this@JfrSnapshotLoader))
            launch(start = CoroutineStart.UNDISPATCHED) {
                collectEvents()
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                // The result stays null until this collector has finished, so a null read means it
                // has not completed yet.
                hasExecutionSamples.set(collectExecutionSamples())
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                hasMonitorWaits.set(collectMonitorWaits(pagedWaitEvents))
            }
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x10(hasMonitorEnter, this@JfrSnapshotLoader, pagedWaitEvents)
            )
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x11(cpuAccumulator, this@JfrSnapshotLoader))
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x12(hasFileIo, this@JfrSnapshotLoader, fileIoEvents)
            )
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x13(hasSocketIo, this@JfrSnapshotLoader, socketIoEvents)
            )
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x2(this@JfrSnapshotLoader, classLoadEvents, classInfoMap)
            )
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x3(this@JfrSnapshotLoader, chunkHandles))
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x4(this@JfrSnapshotLoader))
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x5(
                    this@JfrSnapshotLoader,
                    probeConfig,
                    sessionContext,
                    threadRootNodes,
                    classesByName
                )
            )

            // A non-null value means every chunk was already loaded into memory, so the whole
            // recording is dispatched in one call and the file is not read again.
            val arrays = eventArrays.get()
            if (arrays != null) {
                eventDispatcher.dispatch(arrays)
            } else {
                // Reading one chunk per iteration keeps just that chunk's event arrays in memory;
                // an empty chunkInfos list dispatches nothing but still reaches closeAll.
                for (chunkIndex in 0 until chunkInfos.size) {
                    onChunkStart()
                    eventDispatcher.dispatch(
                        FlightRecordingLoader.readChunks(
                            Runnable { },
                            FlightRecordingLoader.createChunkSupplier(
                                randomAccessFile,
                                chunkInfos.subList(chunkIndex, chunkIndex + 1)
                            ),
                            true,
                            true
                        ).arrays
                    )
                }
            }
            // Must run after the last dispatch so the collectors waiting on the dispatcher can
            // finish; without it the enclosing withContext would never return.
            eventDispatcher.closeAll()
        }
    }

    /**
     * Orders chunks by start time in epoch nanoseconds, earliest first; equal starts compare as 0.
     * The type parameter T is not used.
     */
    class ChunkStartComparator<T> : Comparator<ChunkInfo> {
        override fun compare(
            o1: ChunkInfo,
            o2: ChunkInfo
        ): Int {
            return compareValues(
                o1.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS),
                o2.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS)
            )
        }
    }

    /**
     * Runs nothing; usable where a Runnable is required but no action is wanted.
     */
    class NoOpRunnable : Runnable {
        override fun run() {
        }
    }

    class NoOpRunnableAlt : Runnable {
        override fun run() {
        }
    }
}
