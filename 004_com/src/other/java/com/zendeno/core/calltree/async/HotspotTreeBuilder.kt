package com.zendeno.core.calltree.async

import com.zendeno.agent.probe.ProbeMetaData2
import com.zendeno.core.calltree.AsyncNode
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.finalizeTree
import com.zendeno.core.calltree.set
import com.zendeno.core.config.mapping.MethodMappingProvider
import com.zendeno.core.config.view.ThreadStatusInfo
import com.zendeno.core.config.view.UnprofiledClassesHandling
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.events.LineKind
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.events.ModeResolver
import com.zendeno.core.events.ProfiledState
import com.zendeno.core.util.NoOpVisitor
import com.zendeno.core.util.collections.ElementStack
import com.zendeno.core.util.primitive.maps.LongCountMap
import com.zendeno.core.util.primitive.maps.LongKeyHashMap
import java.util.IdentityHashMap

/**
 * Builds hotspot trees from a call tree: each hotspot node has its callers below it, so the result
 * reads bottom up. With flatten, async executions count as part of the caller instead of being cut
 * off at their async totals.
 */
class HotspotTreeBuilder(methodMappingProvider: MethodMappingProvider, filterProvider: FilterProvider, val flatten: Boolean) : AbstractCallTreeFilter<HotspotTreeBuilder>(methodMappingProvider, filterProvider) {

    fun buildFromPayloads(sourceTree: PayloadCallTree, threadStatusSelection: ThreadStatusInfo, metaData: ProbeMetaData2): PayloadCallTree {
        //create result and iterate through entire source tree.
        val root = sourceTree.createChild(0, 0) as PayloadCallTree
        val timeIndex = threadStatusSelection.index

        val descriptionToTree = HashMap<String, DescriptionNode>()
        sourceTree.visit(object : NoOpVisitor() {
            override fun postVisit(o: Any) {
                process(o as CallTreeNode2)
            }

            fun process(callTree: CallTreeNode2) {
                //we are interested only in call tree with defined payloads
                val payloads = callTree.payloads ?: return
                for (payload in payloads) {
                    //only payload of relevant type and descriptions is interesting
                    if (payload.getType() != metaData.type || payload.getDescription() == null) {
                        continue
                    }
                    //one description node per payload description, added to the result root on first use
                    val desc: DescriptionNode = descriptionToTree.computeIfAbsent(payload.getDescription(), { k -> DescriptionNode(k).also { root.add(it) } })
                    //time and count of this payload
                    val t = payload.getTime(timeIndex)
                    val count = payload.getCount()

                    //no split between async, direct and deferred operations
                    val parentNode = if (!metaData.isDeferredOperations) {
                        desc
                        //asynchronous messages
                    } else if (payload.isDeferred() && metaData.isAsync) {
                        addHotspot(desc, LineKind.ASYNC_OPERATIONS, t, count)
                        //deferred operations
                    } else if (payload.isDeferred()) {
                        addHotspot(desc, LineKind.DEFERRED_OPERATIONS, t, count)
                        //direct operations
                    } else {
                        addHotspot(desc, LineKind.DIRECT_OPERATIONS, t, count)

                    }
                    //add the call path of this payload below the parent node
                    addToPath(callTree, parentNode, sourceTree, t, count)

                    // Secondary payloads go to the description node, not to the path nodes.
                    payload.secondaryPayloads?.forEach { desc.addPayload(it) }
                }
            }

            /**
             *  adds time and count to the description node and returns its child for the given line kind
             */
            private fun addHotspot(desc: DescriptionNode, lineKind: LineKind, t: Long, count: Int): PayloadCallTree {
                //update description node values
                desc.add(t, count)
                //add special child from description node for selected direct vs indirect operation
                return desc.addOrGetChild(FrameLocation(syntheticNodeMethodDesc.id, lineKind.code), CallTreeNode2.CHILD_CREATOR)
            }
        })
        return root
    }

    /**
     *  collects all nodes that are identified by a particular method desc. these nodes can come from
     *  different subtrees. they are added below a new call tree root node (methodDescId = 0).
     *  the returned call tree is inverted, similar to a bottom view.
     */
    fun filterTreeById(sourceTree: CallTreeNode2, unprofiledClassesHandling: UnprofiledClassesHandling, includeEnhancedStack: Boolean, includeCount: Boolean, addPath: Boolean, methodDescId: Long): CallTreeNode2 {
        return collectHotspots(sourceTree, unprofiledClassesHandling, includeEnhancedStack, includeCount, 0, addPath) { methodDesc -> methodDesc.id == methodDescId }
    }

    /**
     * collects the hotspots of all methods that are excluded classes or resolved as profiled.
     * a limit of 0 keeps all hotspots.
     */
    fun filterTreeWithClassifier(sourceTree: CallTreeNode2, unprofiledClassesHandling: UnprofiledClassesHandling, includeEnhancedStack: Boolean, includeCount: Boolean, modeResolver: ModeResolver?, limit: Int = 0): CallTreeNode2 {

        //create filter for unprofiled state
        val filter: (FrameRef) -> Boolean = if (modeResolver == null) {
            { true }
        } else {
            // Keyed by identity, so each FrameRef instance is resolved once per call, even when
            // instances are equal.
            val cache = IdentityHashMap<FrameRef, Boolean>()
            fun (methodDesc: FrameRef) = cache.computeIfAbsent(methodDesc, {
                it.classDesc?.isExcludedClass == true || modeResolver.resolve(classNameOf(it)) == ProfiledState.PROFILED
            })
        }
        return collectHotspots(sourceTree, unprofiledClassesHandling, includeEnhancedStack, includeCount, limit, true, filter)
    }


    /*
     *  collects the hotspots from source tree to a result tree
     */
    private fun collectHotspots(sourceTree: CallTreeNode2, unprofiledClassesHandling: UnprofiledClassesHandling, includeEnhancedStack: Boolean, includeCount: Boolean, limit: Int, addPath: Boolean, filter: (FrameRef) -> Boolean): CallTreeNode2 {

        val includeUnprofiled = unprofiledClassesHandling == UnprofiledClassesHandling.SEPARATE

        //create the root of the result tree
        val resultRoot = sourceTree.createChild(0, 0)

        //hotspot nodes by method id
        val roots = LongKeyHashMap<CallTreeNode2>()

        //iterate over input tree and find roots of each subtree
        sourceTree.visit(object : NoOpVisitor() {

            // Its zero value and count are used as the baseline when the enhanced stack is off.
            val rootEntry = StackEntry(sourceTree)
            val stack = ElementStack<StackEntry>()

            val counts = LongCountMap()

            override fun preVisit(o: Any): Boolean {
                return enter(o as CallTreeNode2)
            }

            fun enter(callTree: CallTreeNode2): Boolean {
                // The source root is never pushed, so the push and the pop in exit stay paired for
                // every other node.
                if (callTree != sourceTree && includeEnhancedStack) {
                    //push element to stack
                    stack.push(StackEntry(callTree))
                    //increment times we saw this tree on a stack
                    counts[callTree.id] = counts.getCount(callTree.id) + 1
                }
                return true
            }

            override fun postVisit(o: Any) {
                exit(o as CallTreeNode2)
            }

            fun exit(callTree: CallTreeNode2) {

                // The source root is never a hotspot. The result root stands in for it.
                if (callTree == sourceTree) {
                    return
                }
                //get recursion data
                var nested: Boolean = false
                var parentEntry = rootEntry
                if (includeEnhancedStack) {
                    val count = counts.getCount(callTree.id)
                    counts[callTree.id] = count - 1
                    // A count above 1 means the same node is still open further up the stack, so
                    // this is a recursive occurrence.
                    nested = count > 1

                    //get information about stack entry
                    parentEntry = stack.pop()
                }
                //without separate unprofiled classes, unknown or excluded methods below the top level are skipped
                val methodDesc = findMethodDesc(callTree)
                if (!includeUnprofiled) {
                    val parent = callTree.parent
                    // A node whose parent's parent is null sits on the top level, so it is kept
                    // even when its method is unknown or excluded.
                    if (parent?.parent != null && (methodDesc == null || isExcludedMethod(methodDesc))) {
                        //filter out excluded methods, except the ones on top level
                        return
                    }
                }
                //skip the synthetic node, special class kinds and methods rejected by the filter
                if (methodDesc == null || methodDesc.id == syntheticNodeMethodDesc.id || methodDesc.classDesc?.kind.isSpecial || !filter(methodDesc)) {
                    return
                }

                //time spent in a method or sub methods
                var t = callTree.value - parentEntry.value
                if (!includeEnhancedStack) {
                    //without the enhanced stack, subtract the values of the child nodes
                    t -= sumValue(callTree, includeUnprofiled)
                }
                //number of method calls in time t
                var c = callTree.count - parentEntry.count
                if (!includeEnhancedStack && includeCount) {
                    c -= sumCount(callTree, includeUnprofiled)
                }
                //ignore elements with both 0 value and count
                if (t > 0L || c > 0) {
                    //we found root, build hotspots tree
                    val key = callTree.id
                    //check if we have root for that key, otherwise create it below the result root
                    val root = roots.get(key) ?: resultRoot.createChild(key, 0).also { roots.put(key, it) }

                    if (addPath) {
                        //add the path of callers below the hotspot
                        addToPath(callTree.parent, root, sourceTree, t, c)
                    } else {
                        root.add(t, c)
                    }

                    //for recursive calls, add value and count to all stack entries of the same node
                    if (includeEnhancedStack && nested) {
                        for (se in stack) {
                            if (se.callTree.id == callTree.id) {
                                //on each occurrence in stack add timing
                                se.value = se.value + t
                                //add count for all occurrences
                                if (includeCount) {
                                    se.count = se.count + c
                                }
                            }
                        }
                    }

                }
            }

        })

        // Orders the hotspots by value in descending order and keeps the first limit of them. A
        // limit of 0 keeps all of them in map order.
        if (limit != 0) {
            //sort roots by their values
            val sorted = ArrayList(roots.values())
            sorted.sortByDescending { it.value }

            //add to final result limit from them
            var i = 0
            for (c in sorted) {
                resultRoot.add(c)
                if (++i >= limit) {
                    break
                }
            }
        } else {
            //add to final result all nodes
            for (c in roots.values()) {
                resultRoot.add(c)
            }
        }
        //finish the result tree
        resultRoot.finalizeTree()
        return resultRoot
    }

    /**
     *  adds value and count to target and, walking up from start until stop or a node with id 0,
     *  to a path of child nodes below target with the keys of the visited nodes.
     *  if no node was visited, a child with key 0 is added below target.
     */
    private fun addToPath(start: CallTreeNode2?, target: CallTreeNode2, stop: CallTreeNode2, value: Long, count: Int) {
        var s = start
        var t = target
        //add time for current child (it might not have any children)
        t.add(value, count)
        // Walks up the callers until the stop node or a node with id 0, so the path never goes
        // above the source root.
        while (s != null && s != stop && s.id != 0L) {
            //create this child under destination, if not exists
            t = t.addOrGetChild(s.key, CallTreeNode2.CHILD_CREATOR)
            //add recorded value to child
            t.add(value, count)
            //move backward
            s = s.parent
        }

        //if no caller was added, mark the end with a child of key 0
        if (s == start) {
            t.addOrGetChild(FrameLocation(0L, 0), CallTreeNode2.CHILD_CREATOR).add(value, count)


        }
    }

    /**
     * sums the counts of the child nodes of this node.
     * filtered child nodes are replaced by the sum of their own children unless includeFiltered is true.
     */
    private fun sumCount(callTree: CallTreeNode2, includeFiltered: Boolean): Int {
        var total = 0
        callTree.subtreeIterator.forEach { child ->
            total += when {
                // Without flatten, an async execution adds only its async count, and a node that
                // is not an AsyncNode adds 0.
                !flatten && isAsyncExecution(child) -> (child as? AsyncNode)?.asyncCount ?: 0
                flatten && isAsyncExecution(child) ->
                    sumCount(child, includeFiltered)
                // A filtered child is skipped, and its own children count in its place, walking
                // down as deep as needed.
                !includeFiltered && isFiltered(child) ->
                    sumCount(child, includeFiltered)
                else -> child.count
            }
        }
        return total
    }

    /**
     * sums the values of the child nodes of this node.
     * filtered child nodes are replaced by the sum of their own children unless includeFiltered is true.
     */
    private fun sumValue(callTree: CallTreeNode2, includeFiltered: Boolean): Long {
        var total = 0L
        callTree.subtreeIterator.forEach { child ->
            total += when {
                // Without flatten, an async execution adds only its async time, and a node that is
                // not an AsyncNode adds 0.
                !flatten && isAsyncExecution(child) -> (child as? AsyncNode)?.asyncTime ?: 0L
                flatten && isAsyncExecution(child) ->
                    sumValue(child, includeFiltered)
                !includeFiltered && isFiltered(child) ->
                    sumValue(child, includeFiltered)
                else -> child.value
            }
        }
        return total
    }

    /**
     * Value and count are mutable and are not part of equals, so they can be updated in place.
     */
    private data class StackEntry(val callTree: CallTreeNode2) {
        var value: Long = 0
        var count: Int = 0
    }
}
