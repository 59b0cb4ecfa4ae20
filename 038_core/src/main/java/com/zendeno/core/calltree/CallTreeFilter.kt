/*
 * Builds hotspot trees from a call tree, where each hotspot is a top-level node and its callers
 * are rebuilt as a reversed path beneath it. createHotspotTree groups payloads by their
 * description, and can split them by operation kind. newTree and newTreeForNode both use a private
 * newTree, which works out each method's own value and count and merges them per cht.time key. It
 * can also join recursive calls so they are counted once. addHotspotPath writes the inverted
 * caller chain, and the two sum helpers work out what children take from a node's own value.
 */
package com.zendeno.core.calltree

import com.zendeno.agent.probe.ProbeMetaData2
import com.zendeno.core.analysis.CollapsedCallTree
import com.zendeno.core.analysis.FilterProvider
import com.zendeno.core.analysis.TreeCounters
import com.zendeno.core.analysis.TreePostProcessor
import com.zendeno.core.config.mapping.MethodMappingProvider
import com.zendeno.core.config.options.ClassHandlingMode
import com.zendeno.core.config.options.ThreadStatusSelection
import com.zendeno.core.structures.CallSite
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.structures.ClassStatus
import com.zendeno.core.structures.MethodClassifier
import com.zendeno.core.structures.NodeDescriptor
import com.zendeno.core.structures.OperationKind
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collections.EntryStack
import com.zendeno.core.util.primitives.maps.HotspotIndex
import com.zendeno.core.util.primitives.maps.NodeCounter

import java.util.IdentityHashMap

/** Filtragem e reagrupamento de call trees em árvores de hotspots. */
internal class CallTreeFilter(
    methodMappingProvider: MethodMappingProvider,
    filterProvider: FilterProvider,
    val mergeMode: Boolean,
) : AbstractCallTreeProcessor<CallTreeFilter>(methodMappingProvider, filterProvider) {

    /**
     * One entry per open node while recursions are joined; time and count collect what inner
     * recursive calls of the same method have already added, so the outer call can subtract it.
     */
    private data class StackEntry(val callTree: CallTree) {
        var time: Long = 0L
        var count: Int = 0
    }

    /** Constrói uma árvore de hotspots de payloads, agrupada pela descrição de cada payload. */
    fun createHotspotTree(sourceTree: PayloadCallTree, threadStatusSelection: ThreadStatusSelection, metaData: ProbeMetaData2): PayloadCallTree {
        val result = sourceTree.newNode(0L, 0) as PayloadCallTree
        val timeIndex = threadStatusSelection.timeIndex()
        // Keyed by description, so payloads with the same description anywhere in the tree merge
        // into one node, created and attached to result on first use.
        val nodes = HashMap<String, DescriptionTree>()
        sourceTree.accept(object : TreeVisitor<CallTree>() {
            override fun postVisit(cht: CallTree) {
                val payloads = cht.payloads()
                if (payloads != null) {
                    for (p in payloads) {
                        val key = p.description
                        // Payloads of another type, or with no description, are skipped.
                        if (p.type != metaData.payloadType() || key == null) continue
                        val cpyNode = nodes.computeIfAbsent(key) { DescriptionTree(it).also { n -> result.addChild(n) } }
                        val v = p.getTime(timeIndex)
                        val c = p.count
                        // Without deferred operations, the path goes straight under the
                        // description node. Otherwise the value is added to the description node
                        // and the path goes under a child for the operation kind, so the
                        // description node still gets v and c only once.
                        val targetNode = when {
                            !metaData.isDeferredOperations -> cpyNode
                            p.isDeferred && metaData.isAsync -> addOperationHotspot(cpyNode, OperationKind.ASYNC_OPERATIONS, v, c)
                            p.isDeferred -> addOperationHotspot(cpyNode, OperationKind.DEFERRED_OPERATIONS, v, c)
                            else -> addOperationHotspot(cpyNode, OperationKind.DIRECT_OPERATIONS, v, c)
                        }
                        // Recreates the chain from the payload's node up to sourceTree beneath the
                        // chosen node, adding v and c at each level.
                        addHotspotPath(cht, targetNode, sourceTree, v, c)
                        p.secondaryPayloads?.forEach { cpyNode.addSecondaryPayload(it) }
                    }
                }
            }
        })
        return result
    }

    /** Constrói a árvore de hotspots; com um classificador, contam métodos perfilados ou de classes perfiladas. */
    fun newTree(
        sourceTree: CallTree, unprofiledClassesHandling: ClassHandlingMode, joinRecursions: Boolean, includeCount: Boolean,
        classifier: MethodClassifier?, numberToShow: Int = 0
    ): CallTree {
        val hotspotFilter: (NodeDescriptor) -> Boolean
        if (classifier == null) {
            hotspotFilter = { true }
        } else {
            // Identity cache, so each descriptor is classified only once per call.
            val cat = IdentityHashMap<NodeDescriptor, Boolean>()
            hotspotFilter = { cp: NodeDescriptor -> cat.computeIfAbsent(cp) { jd -> jd.classDescriptor()?.isProfiledClass() == true || classifier.classify(classOf(jd)) == ClassStatus.PROFILED } }
        }
        return newTree(sourceTree, unprofiledClassesHandling, joinRecursions, includeCount, numberToShow, true, hotspotFilter)
    }

    /** Constrói uma árvore de hotspots apenas para o método com o id indicado. */
    fun newTreeForNode(sourceTree: CallTree, unprofiledClassesHandling: ClassHandlingMode, joinRecursions: Boolean, includeCount: Boolean, createNodePath: Boolean, nodeId: Long): CallTree {
        return newTree(sourceTree, unprofiledClassesHandling, joinRecursions, includeCount, 0, createNodePath) { it.id() == nodeId }
    }

    private fun newTree(
        ct: CallTree, fileNameHandling: ClassHandlingMode, joinRecursions: Boolean, includeCount: Boolean,
        numberToShow: Int, createNodePath: Boolean, hotspotFilter: (NodeDescriptor) -> Boolean
    ): CallTree {
        // SEPARATE turns off the exclusion check below the first level and the recursion through
        // filtered children in the sum helpers.
        val ignoreTypes = fileNameHandling == ClassHandlingMode.SEPARATE
        val result = ct.newNode(0L, 0)
        // Holds one hotspot node per cht.time key, so every occurrence of the same key merges into
        // it.
        val cpy2cpy = HotspotIndex<CallTree>()
        ct.accept(object : TreeVisitor<CallTree>() {
            val top = StackEntry(ct)
            val stack = EntryStack<StackEntry>()
            // Counts how many open nodes on the current path share a time key; a count above 1 on
            // exit marks a recursive call.
            val dupes = NodeCounter()
            override fun preVisit(cht: CallTree): Boolean {
                // The root is never pushed, and postVisit returns early for it, so pushes and pops
                // stay paired.
                if (cht != ct && joinRecursions) {
                    stack.push(StackEntry(cht))
                    TreeCounters.put(dupes, cht.time, dupes.get(cht.time) + 1)
                }
                return true
            }

            override fun postVisit(cht: CallTree) {
                if (cht == ct) return
                var recursive = false
                // Without joining, top is used, and its time and count stay 0, so nothing is
                // subtracted.
                val current: StackEntry = if (joinRecursions) {
                    val p = dupes.get(cht.time)
                    TreeCounters.put(dupes, cht.time, p - 1)
                    recursive = p > 1
                    stack.pop()
                } else top

                val cd = descriptorOf(cht)
                // Only applies below the first level; a node directly under ct is kept even when
                // excluded, but is still dropped when it has no descriptor.
                if (!ignoreTypes && cht.parent()?.parent() != null) if (cd == null || isExcluded(cd)) return
                cd ?: return

                if (cd.id() == syntheticDescriptor().id()) return
                if (isHiddenKind(cd.classDescriptor()?.kind())) return
                if (!hotspotFilter(cd)) return

                // Without joining, this is the node's own value: for example, 100 minus children
                // worth 60 gives 40. With joining it is the full value minus what inner recursive
                // calls already counted.
                val dv = cht.value - current.time - if (joinRecursions) 0L else sumSelfValues(cht, ignoreTypes)
                var dc = cht.invocationCount() - current.count

                if (!joinRecursions && includeCount) dc -= sumSelfCounts(cht, ignoreTypes)

                // A node with no positive value or count creates no hotspot.
                if (dv > 0L || dc > 0) {
                    val cpyNode = cpy2cpy.get(cht.time)
                        ?: result.newNode(cht.time, 0).also { cpy2cpy.put(cht.time, it) }
                    // The path starts at the parent because cpyNode itself stands for cht.
                    if (createNodePath) addHotspotPath(cht.parent(), cpyNode, ct, dv, dc)
                    else cpyNode.add(dv, dc)

                    // Recursive calls of the same method are not counted again for the outer entries.
                    if (joinRecursions && recursive) {
                        // Example: an outer call worth 100 holds an inner call worth 30 with the
                        // same key. The inner call adds 30 to the outer entry, so the outer call
                        // adds only 70 and the hotspot totals 100, not 130.
                        for (en in stack) if (en.callTree.time == cht.time) {
                            en.time += dv
                            if (includeCount) en.count += dc
                        }
                    }
                }
            }
        })
        // Sorts by value, largest first, and keeps the first numberToShow nodes; a negative number
        // keeps only one.
        if (numberToShow != 0) {
            val list = ArrayList(cpy2cpy.values())
            if (list.size > 1) list.sortWith(CallTreeValueComparator())
            var count = 0
            for (cht in list) {
                result.addChild(cht)
                if (++count >= numberToShow) break
            }
        } else {
            for (cht in cpy2cpy.values()) result.addChild(cht)
        }
        TreePostProcessor.process(result)
        return result
    }

    /** Soma o valor ao nó da descrição e retorna o filho para o tipo de operação. */
    private fun addOperationHotspot(owner: DescriptionTree, operation: OperationKind, v: Long, c: Int): PayloadCallTree {
        owner.add(v, c)
        // The child is keyed by the synthetic descriptor id and the operation's node type, so each
        // kind gets one child per description.
        return owner.addOrGetPayloadChild(CallSite(syntheticDescriptor().id(), operation.nodeType()), CallTree.FACTORY)
    }

    /** Soma o valor ao hotspot e ao caminho de chamadas de cst até root, recriado abaixo do hotspot. */
    private fun addHotspotPath(cst: CallTree?, hs: CallTree, root: CallTree, v: Long, c: Int) {
        var source = cst
        var currentTarget = hs
        // The hotspot always gets the values, even when no caller level follows.
        currentTarget.addValues(v, c)
        // Walks up toward root, excluding root, and stops at a node with time 0; each caller
        // becomes a child of the level before, which reverses the chain.
        while (source != null && source != root && source.time != 0L) {
            currentTarget = currentTarget.findOrAppendChild(source.callSite(), CallTree.FACTORY)
            currentTarget.addValues(v, c)
            source = source.parent()
        }
        // If not even one step was taken (cst is null, is root, or has time 0), a child with
        // CallSite(0L, 0) records the values.
        if (source == cst) currentTarget.findOrAppendChild(CallSite(0L, 0), CallTree.FACTORY).addValues(v, c)
    }

    /** Soma as contagens dos filhos que são descontadas da contagem própria do nó. */
    private fun sumSelfCounts(parent: CallTree, ignoreTypes: Boolean): Int {
        var sum = 0
        val iter = parent.subtreeIterator
        while (iter.hasNext()) {
            val child = iter.next() as CallTree
            val childValue = when {
                // A collapsed child gives its collapsed count, or 0 if it is not a
                // CollapsedCallTree. In merge mode its own children are summed instead, and a
                // filtered child is looked through the same way unless ignoreTypes is set.
                !mergeMode && isCollapsed(child) -> (child as? CollapsedCallTree)?.collapsedCount() ?: 0
                mergeMode && isCollapsed(child) -> sumSelfCounts(child, ignoreTypes)
                !ignoreTypes -> if (isFiltered(child)) sumSelfCounts(child, ignoreTypes) else child.invocationCount()
                else -> child.invocationCount()
            }
            sum += childValue
        }
        return sum
    }

    /** Soma os valores dos filhos que são descontados do valor próprio do nó. */
    private fun sumSelfValues(parent: CallTree, ignoreTypes: Boolean): Long {
        var sum = 0L
        val iter = parent.subtreeIterator
        while (iter.hasNext()) {
            val child = iter.next() as CallTree
            val childValue = when {
                // Mirrors sumSelfCounts, but with values and collapsedValue.
                !mergeMode && isCollapsed(child) -> (child as? CollapsedCallTree)?.collapsedValue() ?: 0L
                mergeMode && isCollapsed(child) -> sumSelfValues(child, ignoreTypes)
                !ignoreTypes -> if (isFiltered(child)) sumSelfValues(child, ignoreTypes) else child.value
                else -> child.value
            }
            sum += childValue
        }
        return sum
    }
}
