/*
 * Walks a call tree and, for each CallNode2 found in marked, has the loader read class statistics
 * into counts using the filter's class filter. classes and buffer must be non-null whenever a
 * marked node is reached, or the !! throws. The walk always continues into children.
 */
package com.zendeno.core.recording

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.ClassStats
import com.zendeno.core.storage.buffer.AbstractBuffer
import com.zendeno.core.model.messages.requests.SearchRequest
import com.zendeno.core.util.TreeVisitor

internal class NodeMarkingVisitor(
    private val marked: Set<CallTreeNode2>,
    private val loader: CallTreeLoader,
    private val counts: Long2ObjectOpenHashMap<ClassStats>,
    private val filter: SearchRequest,
    private val classes: Long2ObjectMap<ClassRecord>?,
    private val buffer: AbstractBuffer?,
) : TreeVisitor() {

    fun markNode(node: CallTreeNode2): Boolean {
        if (node is CallNode2 && marked.contains(node)) {
            loader.readClassStats(node, counts, filter.classFilter(), classes!!, buffer!!)
        }
        return true
    }

    override fun preVisit(o: Any): Boolean = markNode(o as CallTreeNode2)
}
