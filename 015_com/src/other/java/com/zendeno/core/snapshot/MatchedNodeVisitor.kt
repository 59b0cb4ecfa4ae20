/*
 * A tree visitor that loads heap items for selected monitor trees while walking a call tree. For
 * each visited node that qualifies, it hands the node, the class target and filter, the query's
 * recording and the classes buffer to SnapshotReader.readHeapItemsStatic.
 */
package com.zendeno.core.snapshot

import com.zendeno.core.calltree.CallTree
import com.zendeno.core.request.recording.query.TreeQuery
import com.zendeno.core.storage.buffer.ClassesBuffer
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collections.maps.HotspotMap
import com.zendeno.core.util.collections.maps.LongHashMap

internal class MatchedNodeVisitor(
    private val classesBuffer: ClassesBuffer,
    private val reader: SnapshotReader,
    private val monitorTree: MonitorTree,
    private val matchedNodes: Set<CallTree>,
    private val classTarget: LongHashMap,
    private val recordingSource: TreeQuery,
    private val classFilter: HotspotMap
) : TreeVisitor() {
    fun visitNode(tree: CallTree): Boolean {
        // Only MonitorTree instances that are also in matchedNodes trigger a read; every other
        // node passes through untouched.
        if (tree is MonitorTree && matchedNodes.contains(tree)) {
            SnapshotReader.readHeapItemsStatic(
                reader,
                tree,
                classTarget as HotspotMap,
                recordingSource.recording,
                classFilter,
                classesBuffer
            )
        }
        // Returning true for every node keeps the walk going into all subtrees.
        return true
    }

    override fun preVisit(value: Any): Boolean = visitNode(value as CallTree)
}
