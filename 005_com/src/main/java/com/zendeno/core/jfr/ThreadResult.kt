/*
 * Holds one thread's record and writes its four call trees (running, sleeping, blocking, net I/O)
 * into a shared CountingDataOutput while it is built, keeping each tree's start offset. writeState
 * later reads a chosen tree back through a DumpReader set to that offset and merges its nodes into
 * a caller's call tree. Each node is stored in pre-order as method id (long), line (short), value
 * (long), hit count (int) and child count (int), and the child counts let the reader rebuild the
 * nesting.
 */
package com.zendeno.core.jfr

import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.io.util.IntStack
import com.zendeno.core.io.dump.DumpReader
import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.util.TreeVisitor

class ThreadResult constructor(
    out: CountingDataOutput,
    val sample: ThreadRecord,
    running: CallTreeNode,
    sleeping: CallTreeNode,
    blocking: CallTreeNode,
    netIo: CallTreeNode
) {

    /**
     * Each offset is -1 when its tree was empty and nothing was written; writeChunk skips such
     * offsets.
     */
    private val runningOffset: Long
    private val sleepingOffset: Long
    private val blockingOffset: Long
    private val netIoOffset: Long

    init {
        runningOffset = writeTree(out, running)
        sleepingOffset = writeTree(out, sleeping)
        blockingOffset = writeTree(out, blocking)
        netIoOffset = writeTree(out, netIo)
    }

    private fun writeTree(out: CountingDataOutput, tree: CallTreeNode): Long {
        if (tree.isEmpty) {
            return -1L
        }
        // The offset is the byte count before this tree, so the four trees sit back to back in
        // construction order.
        val offset = out.bytesWritten
        tree.accept(FrameSerializer(out))
        return offset
    }

    fun writeState(reader: DumpReader, callTree: CallTreeNode, callTreeScope: CallTreeScope) {
        if (callTreeScope == CallTreeScope.RUNNING) {
            writeChunk(reader, callTree, runningOffset)
        } else if (callTreeScope == CallTreeScope.SLEEPING) {
            writeChunk(reader, callTree, sleepingOffset)
        } else if (callTreeScope == CallTreeScope.BLOCKING) {
            writeChunk(reader, callTree, blockingOffset)
        } else if (callTreeScope == CallTreeScope.NET_IO) {
            writeChunk(reader, callTree, netIoOffset)
        } else {
            // Any other scope merges sleeping, blocking and net I/O, leaving out running.
            writeChunk(reader, callTree, sleepingOffset)
            writeChunk(reader, callTree, blockingOffset)
            writeChunk(reader, callTree, netIoOffset)
        }
    }

    private fun writeChunk(reader: DumpReader, calltree: CallTreeNode, offset: Long) {
        if (offset >= 0) {
            reader.setPosition(offset)
            writeAll(reader, NodeWalker(calltree))
        }
    }

    /**
     * Replays the pre-order stream without recursion: each node pushes its child count, and the
     * loop reads one more child while the top count is positive and calls onEnd when it hits zero.
     * Example: a root with two leaves pushes 2, reads A (top 1, push 0), pops A with onEnd, reads
     * B, pops B, then pops the root.
     */
    private fun writeAll(reader: DumpReader, listener: NodeListener) {
        fun writeNode(reader: DumpReader, listener: NodeListener, pendingCount: IntStack, root: Boolean) {
            val methodId = reader.readLong()
            val bci = reader.readShort()
            val value = reader.readLong()
            val count = reader.readInt()
            val subCount = reader.readInt()
            listener.onNode(root, methodId, bci, value, count)
            pendingCount.push(subCount)
        }

        val pendingCount = IntStack()
        writeNode(reader, listener, pendingCount, true)
        while (!pendingCount.isEmpty) {
            val subCount = pendingCount.peek()
            if (subCount == 0) {
                pendingCount.pop()
                listener.onEnd()
            } else {
                pendingCount.replaceTop(subCount - 1)
                writeNode(reader, listener, pendingCount, false)
            }
        }
    }

    interface NodeListener {
        fun onNode(root: Boolean, methodId: Long, bci: Short, value: Long, count: Int)
        fun onEnd()
    }

    private class FrameSerializer(private val out: CountingDataOutput) : TreeVisitor() {

        override fun preVisit(node: Any?): Boolean {
            val frame = node as CallTreeNode2
            return writeFrame(frame)
        }

        fun writeFrame(frame: CallTreeNode2): Boolean {
            out.writeLong(frame.methodId())
            // The line number goes out as a short and comes back through readShort as the bci in
            // the node key.
            out.writeShort(frame.lineNumber.toInt())
            out.writeLong(frame.value)
            out.writeInt(frame.hitCount)
            out.writeInt(frame.childCount)
            return true
        }
    }

    private class NodeWalker(private val root: CallTreeNode) : NodeListener {

        /**
         * One key object is set anew before every findChildNode lookup.
         */
        val frameKey = ObjectLocation(0L, 0)

        var current = root

        /**
         * Root values go to the target tree itself; any other node finds or creates the child
         * under the current node keyed by method id and line, then adds value and count.
         */
        override fun onNode(root: Boolean, methodId: Long, bci: Short, value: Long, count: Int) {
            if (!root) {
                frameKey.set(methodId, bci)
                current = current.findChildNode(frameKey, CallTreeNode2.FACTORY)
            }
            current.addValues(value, count)
        }

        override fun onEnd() {
            // Climbs one level; when parentNode is null the walker falls back to the root.
            current = current.parentNode ?: root
        }
    }

}
