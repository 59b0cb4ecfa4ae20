/*
 * Builds a call tree from streamed records, acting as the listener that RecordReader feeds. Each
 * non-end record pushes its location onto a pending path; records that point into the classes
 * buffer attribute their class samples to the root and to every node along that path. onEnd resets
 * the path.
 */
package com.zendeno.core.snapshot

import com.zendeno.agent.util.collections.ObjectStack
import com.zendeno.core.calltree.CallTree
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.request.RecordingStream
import com.zendeno.core.request.recording.query.ClassMatcher
import com.zendeno.core.storage.buffer.ClassesBuffer
import com.zendeno.core.util.collections.maps.HotspotMap

internal class TreeBuilder(
    private val classesBuffer: ClassesBuffer,
    private val classFilter: HotspotMap,
    private val tree: CallTree,
    private val reader: SnapshotReader,
    private val context: CommandDispatcher,
    private val recording: RecordingStream,
    private val classMatcher: ClassMatcher
) : SnapshotReader.RecordListener {

    /**
     * Holds the path of locations from the root to the current record.
     */
    val pending = ObjectStack<IdLineNumberPair>()

    override fun onRecord(isEnd: Boolean, id: Long, lineNumber: Short, time: Long, flags: Int, count: Int, length: Int) {
        if (!isEnd) {
            // End records add no location but can still attribute samples along the existing path.
            pending.add(IdLineNumberPair(id, lineNumber))
        }
        if (count > 0) {
            // A count of n selects the int slot n-1, so count 3 seeks to byte offset 8; zero means
            // the record has no class samples.
            val offset = (count - 1) * 4L
            classesBuffer.seek(offset)
            val classesCount = classesBuffer.readInt()
            // Each entry is a class id, a record id and a time, read in that order.
            for (i in 0 until classesCount) {
                val classId = classesBuffer.readLong()
                val recordId = classesBuffer.readLong()
                val classTime = classesBuffer.readInt()
                if (recording.matches(classId, classFilter)) {
                    // Add the sample to the root and to every node along the pending path
                    var currentDest = tree
                    currentDest.addSample(recordId, classTime)
                    // Children are created on demand, so repeated paths reuse nodes and accumulate
                    // samples in them.
                    for (j in pending) {
                        val child = currentDest.addOrGetChild(j, CallTree.CHILD_CREATOR)
                        currentDest = child
                        currentDest.addSample(recordId, classTime)
                    }
                }
            }
        }
    }

    override fun onEnd() {
        if (pending.isNotEmpty()) {
            // Clearing the path means the next record starts again from the root.
            pending.clear()
        }
    }
}
