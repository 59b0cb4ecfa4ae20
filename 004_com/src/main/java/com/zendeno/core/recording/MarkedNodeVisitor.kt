/*
 * Walks a call tree and passes each MethodNode2 that is in the marked set to
 * SnapshotAnalyzer.accumulateRecords. The call receives the shared long map, the parameter's class
 * filter mode, the name map and the classes buffer. Nodes of other types, or nodes not marked, are
 * left alone, and preVisit returns true for every node.
 */
package com.zendeno.core.recording

import com.zendeno.core.analysis.reader.PrimitiveReader
import com.zendeno.core.comm.request.params.HistogramParameter
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.NoOpVisitor
import com.zendeno.core.util.collections.primitive.LongKeyHashMap
import com.zendeno.core.util.collections.primitive.LongKeyMap

class MarkedNodeVisitor(private val classesBuffer: PrimitiveReader, private val analyzer: SnapshotAnalyzer,
                        private val node: MethodNode2, private val marked: MutableSet<CallTreeNode2>, private val longMap: LongKeyHashMap,
                        private val parameter: HistogramParameter, private val nameMap: LongKeyMap) : NoOpVisitor() {
  public fun visitNode(tree: CallTreeNode2): kotlin.Boolean {
    if (tree is MethodNode2 && marked.contains(tree)) {
      SnapshotAnalyzer.accumulateRecords(analyzer, tree as MethodNode2, longMap, parameter.getClassFilterMode(), nameMap, classesBuffer)
    }
    return true
  }

  override fun preVisit(o: Any?): Boolean {
    val tree = o as CallTreeNode2?
    return visitNode(tree!!)
  }
}
