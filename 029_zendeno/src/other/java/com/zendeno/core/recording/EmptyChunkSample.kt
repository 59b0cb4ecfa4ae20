/*
 * Monitor entry built from fixed constructor values that holds no frames of its own. Its getters
 * return constructor arguments or constants, frames are derived only from the optional source
 * node, and writing it out always throws.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ChunkContext
import com.zendeno.core.heap2.ChunkVisitor
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.MonitorEntry2
import java.io.DataOutput

class EmptyChunkSample(
    owner: ChunkContext,
    id: Long,
    private val timestamp: Long,
    link: Long,
    private val depth: Long,
    objectId: Long,
    threadId: Long,
    private val source: CallTreeNode2?
) : MonitorEntry2(owner, id, link, objectId, threadId) {

    override fun isCompressed(): Boolean = false

    override fun isSorted(): Boolean = false

    override fun getTimestamp(): Long = timestamp

    override fun getKind(): Int = 0

    override fun getEntries(visitor: ChunkVisitor): List<FrameLocation> = emptyList()

    /**
     * Ignores the visitor and derives frames from source through framesOf, whereas getEntries
     * always returns an empty list.
     */
    override fun getEntriesFor(visitor: ChunkVisitor): List<FrameLocation> {
        return framesOf(source)
    }

    override fun getValue(): Long = depth

    /**
     * Returns depth for every position, matching getValue.
     */
    override fun valueAt(position: Long): Long = depth

    override fun writeTo(output: DataOutput) {
        rejectWrite(output)
    }

    /**
     * Return type Nothing marks that this always throws, so writeTo never completes normally.
     */
    fun rejectWrite(output: DataOutput): Nothing {
        throw UnsupportedOperationException()
    }
}
