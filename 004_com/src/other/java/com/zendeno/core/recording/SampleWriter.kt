/*
 * Writes four call trees for one thread (running, waiting, blocked and net I/O) to a counting
 * stream during construction, keeping the byte offset where each tree starts. writeByStatus later
 * reads chosen trees back into a result tree. The PrimitiveReader it receives must cover the same
 * bytes, because the stored offsets are used as seek positions. walkTree replays the records, and
 * StackFrameListener merges each one into the result.
 */
package com.zendeno.core.recording

import com.zendeno.core.nativememory.RecordStack
import com.zendeno.core.analysis.reader.PrimitiveReader
import com.zendeno.core.comm.request.ThreadStatusInfo
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.events.CallTreeRoot
import com.zendeno.core.heap.ThreadInfo2
import com.zendeno.core.util.NoOpVisitor

class SampleWriter(
    output: CountingDataOutputStream,
    val threadDesc: ThreadInfo2,
    runningTree: CallTreeRoot, waitingTree: CallTreeRoot, blockedTree: CallTreeRoot, netioTree: CallTreeRoot,
) {

    private val runningRef = writeTree(output, runningTree)
    private val waitingRef = writeTree(output, waitingTree)
    private val blockedRef = writeTree(output, blockedTree)
    private val netioRef = writeTree(output, netioTree)

    // Returns the stream offset at which the tree starts, or -1 for an empty tree.
    private fun writeTree(output: CountingDataOutputStream, root: CallTreeRoot): Long {
        if (root.isEmpty) return -1L
        val start = output.bytesWritten
        root.visit(TreeNodeWriter(output))
        return start
    }

    class TreeNodeWriter(private val output: CountingDataOutputStream) : NoOpVisitor() {

        override fun preVisit(o: Any?): Boolean {
            val tree = o as CallTreeNode2
            // Each node takes 26 bytes: 8 for frame id, 2 for line number, 8 for value, and 4 each
            // for sample count and child count. walkTree reads the same fields in the same order.
            output.writeLong(tree.frameId)
            output.writeShort(tree.lineNumber.toInt())
            output.writeLong(tree.value)
            output.writeInt(tree.sampleCount)
            output.writeInt(tree.childCount)
            return true
        }
    }

    /**
     * A RUNNING, SLEEPING, BLOCKING or NET_IO status merges only its own tree. Any other status
     * merges the waiting, blocked and net I/O trees into the same result, leaving out running. A
     * tree whose offset is -1 adds nothing.
     */
    fun writeByStatus(buffer: PrimitiveReader, result: CallTreeRoot, threadStatus: ThreadStatusInfo) {
        when (threadStatus) {
            ThreadStatusInfo.RUNNING -> writeSubtree(buffer, result, runningRef)
            ThreadStatusInfo.SLEEPING -> writeSubtree(buffer, result, waitingRef)
            ThreadStatusInfo.BLOCKING -> writeSubtree(buffer, result, blockedRef)
            ThreadStatusInfo.NET_IO -> writeSubtree(buffer, result, netioRef)
            else -> {
                writeSubtree(buffer, result, waitingRef)
                writeSubtree(buffer, result, blockedRef)
                writeSubtree(buffer, result, netioRef)
            }
        }
    }

    private fun writeSubtree(buffer: PrimitiveReader, root: CallTreeRoot, ref: Long) {
        if (ref >= 0) {
            buffer.seek(ref)
            walkTree(buffer, StackFrameListener(root))
        }
    }

    interface StackEventSink {

        fun onFrame(isRoot: Boolean, frameId: Long, lineNumber: Short, value: Long, sampleCount: Int)

        fun onReturn()
    }

    class StackFrameListener(private val root: CallTreeRoot) : StackEventSink {

        val frame = FrameLocation(0L, 0)

        var currentTree = root;

        /**
         * The first record's value and sample count go onto the result's own root. Every later
         * record moves to a child keyed by frame and line, created if missing, and adds its
         * numbers there.
         */
        override fun onFrame(isRoot: Boolean, frameId: Long, lineNumber: Short, value: Long, sampleCount: Int) {
            if (!isRoot) {
                frame.set(frameId, lineNumber)
                currentTree = currentTree.addOrGetChild(frame, CallTreeNode2.CHILD_CREATOR)
            }
            currentTree.addValue(value, sampleCount)
        }

        override fun onReturn() {
            currentTree = currentTree.parent ?: root
        }
    }

    // Reads nodes depth-first; each stack entry holds the number of children still to be read for that node.
    private fun walkTree(buffer: PrimitiveReader, sink: StackEventSink) {
        val stack = RecordStack()

        fun readEvent(isRoot: Boolean) {
            val frameId = buffer.readLong()
            val lineNumber = buffer.readShort()
            val value = buffer.readLong()
            val sampleCount = buffer.readInt()
            val childCount = buffer.readInt()
            sink.onFrame(isRoot, frameId, lineNumber, value, sampleCount)
            stack.push(childCount)
        }

        // Example with a root holding children A and B, where A has one child C: stack [2], read A
        // gives [1,1], read C gives [1,0,0], pop back to A gives [1,0], pop back to root gives
        // [1], read B gives [0,0], pop gives [0], and a final pop empties it. Each pop calls
        // onReturn.
        readEvent(true)

        while (!stack.isEmpty) {
            val count = stack.top()
            if (count == 0) {
                stack.pop()
                sink.onReturn()
            } else {
                // The count is decremented before the child is read, so a child's whole subtree is
                // consumed before its parent's remaining count is checked again.
                stack.setTop(count - 1)
                readEvent(false)
            }
        }
    }
}
