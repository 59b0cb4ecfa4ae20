/*
 * Builds a DiffNode tree comparing a call tree against a baseline tree. buildDiff walks both
 * breadth-first, pairing children by key and keeping a pair when either side reaches a threshold
 * taken from the larger root value. Skipped children only increment the parent's maxDepth. A
 * PruneVisitor then trims small leaves and payload entries using cutoffs relative to the largest
 * magnitudes seen.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.tree.Expandable2
import com.zendeno.core.util.NoOpVisitor
import kotlin.math.abs

internal object TreeDiffer {

    /**
     * Fields are var so one instance serves as the key for every lookup; data-class equality and
     * hashing read all three fields.
     */
    private data class TreeIdentifier(
        var methodId: Long,
        var lineNumber: Short,
        var payloadDescription: String?
    )

    private fun newNode(callTree: CallTreeNode2?, baselineTree: CallTreeNode2?, threshold: Long): DiffNode {
        return if (callTree is Expandable2 || baselineTree is Expandable2) {
            NamedDiffNode(callTree, baselineTree, threshold)
        } else {
            DiffNode(callTree, baselineTree, threshold)
        }
    }

    private data class DiffEntry(
        val diffTree: DiffNode,
        val callTree: CallTreeNode2?,
        val baselineTree: CallTreeNode2?
    )

    fun buildDiff(callTree: CallTreeNode2, baselineTree: CallTreeNode2): DiffNode {
        val maxValue = maxOf(callTree.value, baselineTree.value)
        /**
         * With root values 2000 and 1500 and a percentage of 5, the threshold is 2000 * 5 / 100 =
         * 100.
         */
        val threshold = (maxValue * CallTreeBuilder2.diffCutoffPercentage / 100).toLong()
        val rootDiffNode = DiffNode(callTree, baselineTree, threshold)
        val identifier = TreeIdentifier(0, 0, null)
        var maxAbsoluteValue = 0L
        var maxAbsoluteTime = 0L
        val queue = mutableListOf<DiffEntry>()
        queue.add(DiffEntry(rootDiffNode, callTree, baselineTree))

        // Walk both trees breadth-first, matching children by method, line number and payload description
        while (queue.isNotEmpty()) {
            // removeAt(0) makes the list a FIFO queue, giving level-by-level order.
            val diffEntry = queue.removeAt(0)
            val diffNode = diffEntry.diffTree
            val node = diffEntry.callTree
            val baseNode = diffEntry.baselineTree

            maxAbsoluteValue = maxOf(maxAbsoluteValue, abs(diffNode.value))
            // Largest absolute getTime(4) over the node's entries, or 0 when it has none.
            maxAbsoluteTime = maxOf(maxAbsoluteTime, diffNode.entries.maxOfOrNull { abs(it.getTime(4)) } ?: 0L)

            // Each lookup removes its match, so what remains afterwards exists only in the
            // baseline; duplicate keys keep the last child.
            val baseNodes = HashMap<TreeIdentifier, CallTreeNode2>()
            if (baseNode != null && baseNode.childCount > 0) {
                baseNode.childIterator().forEach { child ->
                    val expandable = child as? Expandable2
                    baseNodes[TreeIdentifier(child.time, child.lineNumber, expandable?.name)] = child
                }
            }

            if (node != null) {
                node.childIterator()?.forEach { child ->
                    identifier.methodId = child.time
                    identifier.lineNumber = child.lineNumber
                    val expandable = child as? Expandable2
                    identifier.payloadDescription = expandable?.name

                    val matchingBaseline = baseNodes.remove(identifier)
                    // Skipped only when the child is below threshold and its baseline match is
                    // missing or also below threshold.
                    var newBaseline = true

                    if (matchingBaseline != null && !isBelowThreshold(matchingBaseline, threshold)) {
                        newBaseline = false
                    }
                    if (newBaseline && isBelowThreshold(child, threshold)) {
                        diffNode.maxDepth = diffNode.maxDepth + 1
                        return@forEach
                    }

                    val newDiffNode = newNode(child, matchingBaseline, threshold)
                    diffNode.appendChild(newDiffNode)
                    queue.add(DiffEntry(newDiffNode, child, matchingBaseline))
                }
            }

            // Baseline-only children at or above threshold get a diff node with no current side.
            for (child in baseNodes.values) {
                if (!isBelowThreshold(child, threshold)) {
                    val newDiffNode = newNode(null, child, threshold)
                    diffNode.appendChild(newDiffNode)
                    queue.add(DiffEntry(newDiffNode, null, child))
                } else {
                    diffNode.maxDepth = diffNode.maxDepth + 1
                }
            }
        }

        /**
         * E.g., a largest value of 800 at 10 percent gives 80.
         */
        val absoluteCutoff = maxAbsoluteValue * CallTreeBuilder2.cutoffPercentage / 100
        val absoluteTimeCutoff = maxAbsoluteTime * CallTreeBuilder2.cutoffPercentage / 100
        rootDiffNode.accept(PruneVisitor(absoluteCutoff, absoluteTimeCutoff))
        return rootDiffNode
    }

    private class PruneVisitor(
        private val valueThreshold: Long,
        private val payloadThreshold: Long
    ) : NoOpVisitor<CallTreeNode2>() {
        override fun postVisitShouldRemove(value: CallTreeNode2): Boolean {
            return shouldPrune(value)
        }

        fun shouldPrune(node: CallTreeNode2): Boolean {
            val diffNode = node as DiffNode
            var payloads = diffNode.entries
            if (payloads.isNotEmpty()) {
                payloads = payloads.filterTo(mutableListOf()) { abs(it.getTime(4)) >= payloadThreshold }
                // Counts dropped entries, since entries still holds the full list here: 5 entries
                // with 2 kept gives 3.
                diffNode.sampleCount = diffNode.entries.size - payloads.size
                diffNode.setPayloads(payloads)
            }

            // A removed node adds one to its parent's maxDepth, like children skipped during the
            // walk.
            val remove = diffNode.getPayloadCount() == 0 && node.childCount == 0 && isBelowThreshold(node, valueThreshold)
            if (remove) {
                val parent = node.parent
                if (parent is com.zendeno.frontend.mcp.calltree.DiffNode) {
                    val parentDiffNode = parent as com.zendeno.frontend.mcp.calltree.DiffNode
                    parentDiffNode.maxDepth = parentDiffNode.maxDepth + 1
                }
            }
            return remove
        }
    }
}
