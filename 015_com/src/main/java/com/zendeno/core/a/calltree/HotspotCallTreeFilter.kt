/*
 * Builds derived trees from a sampled call tree. The two hotspot entry points differ only in the
 * predicate, the spot limit and the line splitting they pass to one traversal. That traversal
 * visits every node once and, on exit, works out how much of the node's value and sample count
 * belongs to its own method. It adds that amount to a single hotspot node per method id under a
 * fresh root. With line splitting, each hotspot also gets an inverted tree of the caller chain
 * that produced it. Children's totals are subtracted by the sum helpers, which honour the filter
 * exclusions and the collapseAsync setting.
 */
package com.zendeno.core.a.calltree

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.NodeOps
import com.zendeno.core.calltree.NodeStats
import com.zendeno.core.calltree.setAt
import com.zendeno.core.request.mapping.ClassLookup
import com.zendeno.core.request.HotSpotMode
import com.zendeno.core.request.ThreadStateFilter
import com.zendeno.core.structures.CallTree
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.structures.ProfileFilter
import com.zendeno.core.structures.ProfilingState
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collection.EntryList
import com.zendeno.core.util.primitive.maps.HashCounterMap
import com.zendeno.core.util.primitive.maps.LongHashMap
import java.util.IdentityHashMap

/**
 * collapseAsync controls one thing when the sum helpers subtract children. When it is set,
 * async-execution synthetic children are recursed into. Otherwise only their own weight is
 * counted.
 */
class HotspotCallTreeFilter(
    methodMappingProvider: ClassLookup, filterProvider: FilterProvider,
    private val collapseAsync: Boolean
) : CallTreeFilter<HotspotCallTreeFilter>(methodMappingProvider, filterProvider) {

    /**
     * 按线程状态筛选条件构建调用树
     * @param sourceTree   原始调用树
     * @param threadStatusSelection 线程状态筛选条件
     * @param metaData 元数据
     * @return 筛选后的调用树
     */
    fun buildThreadStatusTree(
        sourceTree: PayloadCallTree,
        threadStatusSelection: ThreadStateFilter,
        metaData: FrontendProbeMetaData
    ): PayloadCallTree {
        // The method returns this fresh root, so every node in the result must be attached during
        // accept.
        val rootNode = sourceTree.createNode(0L, 0.toShort()) as PayloadCallTree
        val selectedCategories = threadStatusSelection.id
        val threadsByCategory = HashMap<Any, Any>()
        sourceTree.accept(
            QClosure5(
                this,
                metaData,
                threadsByCategory,
                rootNode,
                selectedCategories,
                sourceTree
            )
        )
        return rootNode
    }


    /**
     * 计算热点
     * @param sourceTree   原始调用树
     * @param unprofiledClassesHandling 未分析类的处理方式
     * @param hotSpotCollapse 把热门对象 合并
     * @param countSamples 计数模式，统计样本数量
     * @param splitAtLines 是否沿父节点链为每个热点生成回溯树
     * @param minBranchSize 传给热点过滤器的阈值
     * @return 筛选后的调用树
     */
    fun filterTree(
        sourceTree: CallTree,
        unprofiledClassesHandling: HotSpotMode,
        hotSpotCollapse: Boolean,
        countSamples: Boolean,
        splitAtLines: Boolean,
        minBranchSize: Long
    ): CallTree = computeHotspots(
        sourceTree,
        unprofiledClassesHandling,
        hotSpotCollapse,
        countSamples,
        0,
        splitAtLines,
        QClosure6(minBranchSize)
    )

    /**
     * 只统计本地方法和按 profileFilter 处于 PROFILED 状态的方法；maxSpots 不为 0 时只保留前 maxSpots 个热点
     */
    fun filterTreeByProfiling(
        sourceTree: CallTree,
        unprofiledClassesHandling: HotSpotMode,
        hotSpotCollapse: Boolean,
        countSamples: Boolean,
        profileFilter: ProfileFilter?,
        maxSpots: Int = 0
    ): CallTree = computeHotspots(
        sourceTree,
        unprofiledClassesHandling,
        hotSpotCollapse,
        countSamples,
        maxSpots,
        true,
        profileFilter?.let { filter ->
            QClosure3(IdentityHashMap<MethodDesc, Boolean>()) { methodDesc: MethodDesc ->
                val methodInfo = methodDesc.methodInfo
                // Native methods pass whatever their profiling state; when profileFilter is null,
                // the fallback predicate accepts every descriptor.
                methodInfo != null && methodInfo.isNative ||
                    filter.profilingStateOf(methodDesc.filterClassName) === ProfilingState.PROFILED
            }
        } ?: { _: MethodDesc -> true }
    )

    /**
     * @param sourceTree 根定义
     * @param hotSpotMode 热门方法模式：SEPARATE 时不跳过被过滤的节点
     * @param hotSpotCollapse 合并热门， 是否要把热门对象的树合并了
     * @param countSamples  是否要按照查看 热门的计数器
     * @param maxSpots 保留的热点数量， 超出就会被忽略掉，0 表示不限制
     * @param splitAtLines 是否沿父节点链为每个热点生成回溯树
     * @param hotspotFilter 过滤器， 自定义过滤热门
     */
    private fun computeHotspots(
        sourceTree: CallTree,
        hotSpotMode: HotSpotMode,
        hotSpotCollapse: Boolean,
        countSamples: Boolean,
        maxSpots: Int,
        splitAtLines: Boolean,
        hotspotFilter: (MethodDesc) -> Boolean
    ): CallTree {
        // In SEPARATE mode excluded nodes are not skipped, and the sum helpers subtract each
        // child's whole total.
        val final = hotSpotMode === HotSpotMode.SEPARATE   // SEPARATE 模式
        val targetTree = sourceTree.createNode(0L, 0.toShort())
        // One node per method id, created lazily the first time that id contributes a positive
        // value or count.
        val hotSpots = LongHashMap<CallTree>()  //热门方法节点
        // 遍历原始调用树
        sourceTree.accept(object : TreeVisitor {
            val root = StackEntry(sourceTree) // 未合并时使用的条目
            val stack = EntryList<StackEntry>()  // 当前调用路径上的条目栈
            val counts = HashCounterMap() // 每个方法 id 在栈中出现的次数

            fun enter(callTree: CallTree): Boolean {
                // The source root is never pushed; without collapse nothing is pushed and every
                // node shares the `root` entry, whose value and count stay 0.
                if (callTree != sourceTree && hotSpotCollapse) {
                    stack.push(StackEntry(callTree))  // 入栈
                    setAt(counts, callTree.id, counts.get(callTree.id) + 1)
                }
                return true
            }

            override fun preVisit(node: Any?): Boolean {
                return enter(node as CallTree)
            }

            // 离开节点时把该节点的值计入对应的热点
            fun exit(callTree: CallTree) {
                if (callTree != sourceTree) {
                    // 同一方法在栈中出现多次时为递归调用
                    val recursive: Boolean
                    val entry: StackEntry
                    if (hotSpotCollapse) {
                        val count = counts.get(callTree.id)
                        setAt(counts, callTree.id, count - 1)
                        // A count above 1 means another node of the same method is still an
                        // ancestor on the stack.
                        recursive = count > 1
                        entry = stack.pop()
                    } else {
                        recursive = false
                        entry = root
                    }

                    // 根据节点  获取对应的方法详情
                    val methodDesc = callTree.methodDesc
                    // Outside SEPARATE mode, nodes at least two levels below the source root are
                    // dropped when their descriptor is missing or excluded. For excluded ones the
                    // parent keeps that self time, because sumValues recurses through excluded
                    // children instead of subtracting them.
                    if (!final && callTree.parent?.parent != null && (methodDesc == null || methodDesc.filtered)) {
                        return
                    }
                    // Nodes of the synthetic root descriptor never become hotspots.
                    if (methodDesc != null && methodDesc.id != rootDesc.id) {
                        if (!isSuspended(methodDesc.methodInfo?.classType) && hotspotFilter(methodDesc)) {
                            // Without collapse this becomes the self value (total minus children).
                            // With collapse it is the total minus what recursive inner calls
                            // already credited. Example: A(10) → B → A(4). Inner A adds 4, outer A
                            // adds 10−4=6, so hotspot A holds 10, not 14.
                            var value = callTree.value - entry.value
                            if (!hotSpotCollapse) {
                                value -= sumValues(callTree, final)
                            }
                            // Without collapse, children's samples are subtracted only when
                            // countSamples is set; otherwise the node's full sample count is
                            // credited.
                            var count = callTree.sampleCount - entry.count
                            if (!hotSpotCollapse && countSamples) {
                                count -= sumSampleCounts(callTree, final)
                            }
                            if (value > 0L || count > 0) {
                                val hotspot = hotSpots.get(callTree.id)
                                    ?: targetTree.createNode(callTree.id, 0.toShort()).also { hotSpots.put(callTree.id, it) }
                                // With line splitting, the value goes both to the hotspot and to
                                // each node of its caller chain; without it, only the hotspot
                                // receives it.
                                if (splitAtLines) {
                                    accumulateHotspot(callTree.parent, hotspot, sourceTree, value, count)
                                } else {
                                    hotspot.addValue(value, count)
                                }
                                // 递归调用时，把已计入的值记到栈中同一方法的条目上
                                if (hotSpotCollapse && recursive) {
                                    // Every ancestor entry of the same method is raised, so each
                                    // outer call later subtracts what this inner call already
                                    // credited.
                                    for (stackEntry in stack) {
                                        if (stackEntry.callTree.id == callTree.id) {
                                            stackEntry.value = stackEntry.value + value
                                            if (countSamples) {
                                                stackEntry.count = stackEntry.count + count
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun postVisit(node: Any?) {
                exit(node as CallTree)
            }

        })


        if (maxSpots != 0) {
            // 将结果转换成list  便于做集合操作
            val objects = ArrayList<CallTree>(hotSpots.values())
            if (objects.size > 1) {
                objects.sortWith(CallTreeComparator())
            }
            var index = 0
            for (hotspot in objects) {
                targetTree.removeChild(hotspot)
                // The loop handles min(maxSpots, size) hotspots in comparator order; maxSpots 3
                // handles indices 0, 1 and 2 and then stops.
                if (index + 1 >= maxSpots) {
                    break
                }
                index++
            }
        } else {
            for (hotspot in hotSpots.values()) {
                targetTree.removeChild(hotspot)
            }
        }
        NodeOps.finishAll(targetTree)
        return targetTree
    }

    // 沿父节点链把值累加到热点下的回溯树中
    private fun accumulateHotspot(parent: CallTree?, hotspot: CallTree, sourceTree: CallTree, value: Long, count: Int) {
        // Builds an inverted path: the hotspot's child is the caller, its child the caller's
        // caller, and so on. Each node gets the same value and count.
        var current = parent
        var currentTarget = hotspot
        currentTarget.addValue(value, count)
        // The walk stops at the source root or at any node with id 0. Neither of these is copied
        // into the path.
        while (current != null && current != sourceTree && current.id != 0L) {
            currentTarget = currentTarget.addOrGetChild(current.idLineNumberPair, CallTree.CHILD_CREATOR)
            currentTarget.addValue(value, count)
            current = current.parent
        }
        // True only when no ancestor was copied, for example when the hotspot node hangs directly
        // under the source root. The value is then recorded under an id-0, line-0 child.
        if (current == parent) {
            currentTarget = currentTarget.addOrGetChild(IdLineNumberPair(0L, 0.toShort()), CallTree.CHILD_CREATOR)
            currentTarget.addValue(value, count)
        }
    }


    /**
     * Same case order as sumValues, but for sample counts, using selfWeight for uncollapsed async
     * children.
     */
    private fun sumSampleCounts(callTree: CallTree, separate: Boolean): Int {
        var sampleCount = 0
        val iterator: Iterator<CallTree> = callTree.subtreeIterator
        while (iterator.hasNext()) {
            val child = iterator.next()
            val i: Int = if (!collapseAsync && isAsyncExecution(child)) {
                if (child is NodeStats) child.selfWeight() else 0
            } else if (collapseAsync && isAsyncExecution(child)) {
                sumSampleCounts(child, separate)
            } else if (separate || !child.filtered) {
                child.sampleCount
            } else {
                sumSampleCounts(child, separate)
            }
            sampleCount += i
        }
        return sampleCount
    }

    private fun sumValues(callTree: CallTree, separate: Boolean): Long {
        var value: Long = 0
        val iterator: Iterator<CallTree> = callTree.subtreeIterator
        while (iterator.hasNext()) {
            val child = iterator.next()
            val l: Long = if (!collapseAsync && isAsyncExecution(child)) {
                if (child is NodeStats) child.percentageValue() else 0L
            } else if (collapseAsync && isAsyncExecution(child)) {
                sumValues(child, separate)
            } else if (separate || !child.filtered) {
                child.value
            } else {
                sumValues(child, separate)
            }
            value += l
        }
        return value
    }

    fun isCollapseAsync(): Boolean {
        return collapseAsync
    }

    //热门值和次数对象
    private data class StackEntry(val callTree: CallTree) {
        /**
         * Hold what recursive inner calls of this method have already credited. The hotspot pass
         * subtracts these before crediting the outer call.
         */
        var value: Long = 0
        var count = 0
    }

}
