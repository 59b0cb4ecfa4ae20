package com.zendeno.core.analysis

import com.zendeno.core.model.CallTreeNode2

/**
 * Builds the merged tree of one method: all its calls in a call tree (outermost calls only; a
 * recursive call is part of the call around it) merged into one node below the root, with the
 * callees merged by method and line.
 */
class MethodTreeBuilder {

    fun build(tree: CallTreeNode2, methodId: Long, byLine: Boolean, includeRoot: Boolean): Expansion {
        val root = MethodNode(0L, 0)
        var merged: MethodNode? = null
        val pending = ArrayDeque<CallTreeNode2>()
        if (includeRoot) pending.add(tree) else tree.childIterator().forEach { pending.add(it) }
        while (pending.isNotEmpty()) {
            val node = pending.removeFirst()
            if (node.time == methodId) {
                val target = merged ?: MethodNode(methodId, 0).also {
                    merged = it
                    root.appendChild(it)
                }
                mergeInto(target, node, byLine)
            } else {
                node.childIterator().forEach { pending.add(it) }
            }
        }
        return Expansion(Level(root))
    }

    private fun mergeInto(target: MethodNode, source: CallTreeNode2, byLine: Boolean) {
        target.addValues(source.value, source.count)
        source.childIterator().forEach { child ->
            val line = if (byLine) child.lineNumber else 0
            val existing = (0 until target.childCount).map { target.getChild(it) as MethodNode }
                .firstOrNull { it.time == child.time && it.lineNumber == line }
            val childTarget = existing ?: MethodNode(child.time, line).also { target.appendChild(it) }
            mergeInto(childTarget, child, byLine)
        }
    }

    /**
     * A node of the merged tree.
     */
    class MethodNode(methodId: Long, lineNumber: Short) : CallTreeNode2(methodId, lineNumber) {
        val methodId: Long get() = time
        val callCount: Long get() = count.toLong()

        override fun createNode(methodId: Long, lineNumber: Short): CallTreeNode2 = MethodNode(methodId, lineNumber)
    }

    /**
     * A node of the merged tree seen with its children.
     */
    class Level(private val node: MethodNode) {
        val childCount: Int get() = node.childCount

        fun getChildAt(index: Int): Level = Level(node.getChild(index) as MethodNode)

        fun children(): List<MethodNode> = (0 until node.childCount).map { node.getChild(it) as MethodNode }
    }

    class Expansion(val root: Level) {
        fun isEmpty(): Boolean = root.childCount == 0
    }
}
