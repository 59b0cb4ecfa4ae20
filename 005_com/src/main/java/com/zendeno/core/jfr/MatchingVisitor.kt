/*
 * Traverses call tree nodes and, for each SampleNode found in targets, asks the loader to read its
 * tree nodes using the node map, the request's extra filter, the class cache and the dump reader.
 */
package com.zendeno.core.jfr

import com.zendeno.core.alloctree.TreeViewRequest
import com.zendeno.core.io.dump.DumpReader
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ClassData
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collection.cache.Cache
import com.zendeno.core.util.collection.cache.NodeMap

class MatchingVisitor(
    private val targets: Set<SampleNode>,
    private val loader: TreeLoader,
    private val nodeMap: NodeMap<ClassData>,
    private val request: TreeViewRequest,
    private val classes: Cache<ClassInfo>,
    private val reader: DumpReader
) : TreeVisitor() {

    override fun preVisit(any: Any?): Boolean {
        val node = any as CallTreeNode2
        // Nodes that are not SampleNodes, or are not in targets, are passed over with no loading.
        if (node is SampleNode && targets.contains(node)) {
            loader.readTreeNodesFor(
                node,
                nodeMap as Cache<ClassData>,
                request.extraFilter,
                classes,
                reader
            )
        }
        return true
    }
}
