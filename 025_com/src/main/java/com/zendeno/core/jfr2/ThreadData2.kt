package com.zendeno.core.jfr2

import com.zendeno.core.backref.path.IntStack
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.ThreadRecord as ThreadInfo
import com.zendeno.core.storage.buffer.AbstractBuffer
import com.zendeno.core.util.TreeVisitor

/**
 * One entry of the thread table the loader writes: the thread's description and where its four
 * call trees (running, waiting, blocked, net I/O) lie in the shared thread data file. The trees are
 * written in the constructor; readCallTree adds a written tree back onto a root.
 */
class ThreadData2(
    out: CountingDataOutput,
    val threadInfo: ThreadInfo,
    running: CallTree,
    waiting: CallTree,
    blocked: CallTree,
    netIo: CallTree
) {
    // -1 when the tree was empty and nothing was written
    private val runningOffset = writeTree(out, running)
    private val waitingOffset = writeTree(out, waiting)
    private val blockedOffset = writeTree(out, blocked)
    private val netIoOffset = writeTree(out, netIo)

    private fun writeTree(out: CountingDataOutput, tree: CallTree): Long {
        if (tree.isEmpty) {
            return -1L
        }
        val offset = out.bytesWritten
        tree.accept(object : TreeVisitor() {
            override fun preVisit(node: Any): Boolean {
                // Pre-order: key, line, value, count and child count, as readNode reads them.
                val n = node as CallTree
                out.writeLong(n.key.address)
                out.writeShort(n.lineNumber.toInt())
                out.writeLong(n.value)
                out.writeInt(n.count)
                out.writeInt(n.childCount)
                return true
            }
        } as com.zendeno.core.util.NodeVisitor<CallTree>)
        return offset
    }

    /**
     * Adds the tree of the given scope to root; ALL adds the running tree and the three waiting
     * trees.
     */
    fun readCallTree(buffer: AbstractBuffer, root: CallTree, scope: CallTreeScope) {
        when (scope) {
            CallTreeScope.RUNNING -> readTree(buffer, root, runningOffset)
            CallTreeScope.SLEEPING -> readTree(buffer, root, waitingOffset)
            CallTreeScope.BLOCKING -> readTree(buffer, root, blockedOffset)
            CallTreeScope.NET_IO -> readTree(buffer, root, netIoOffset)
            else -> {
                readTree(buffer, root, runningOffset)
                readTree(buffer, root, waitingOffset)
                readTree(buffer, root, blockedOffset)
                readTree(buffer, root, netIoOffset)
            }
        }
    }

    private fun readTree(buffer: AbstractBuffer, root: CallTree, offset: Long) {
        if (offset < 0) {
            return
        }
        buffer.setPosition(offset)
        val key = IdLineNumberPair(0L, 0)
        var current = root
        // Number of children still to read per open level
        val pending = IntStack()
        var isRoot = true
        do {
            if (!isRoot && pending.peek() == 0) {
                pending.pop()
                current = current.parent ?: root
                continue
            }
            if (!isRoot) {
                pending.replaceTop(pending.peek() - 1)
            }
            val methodId = buffer.readLong()
            val line = buffer.readShort()
            val value = buffer.readLong()
            val count = buffer.readInt()
            val children = buffer.readInt()
            if (!isRoot) {
                key.set(methodId, line)
                current = current.findOrAppendChild(key, CallTree.FACTORY)
            }
            current.addValues(value, count)
            pending.push(children)
            isRoot = false
        } while (!pending.isEmpty)
    }
}
