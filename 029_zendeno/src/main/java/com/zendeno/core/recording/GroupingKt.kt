package com.zendeno.core.recording

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import com.zendeno.core.data.ClassRegistry
import com.zendeno.core.data.GroupedSnapshot
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ChunkContext
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.HeapObject2
import com.zendeno.core.heap2.SampleGroup
import com.zendeno.core.messages.GroupingMode

/**
 * Groups the samples of a single snapshot by the given [grouping] mode.
 *
 * For every [HeapObject2] sample it computes a group key and collects the samples per key.
 *
 * @param grouping            the grouping mode to apply
 * @param samples             the samples to group
 * @param classes             registry used to resolve class descriptions / names
 * @param threadSnapshots     thread records keyed by thread id, used for [GroupingMode.THREADS]
 * @param includeMissingThreads whether samples without a resolvable thread go into a shared
 *                            fallback thread group (THREADS only)
 */
fun groupSamples(
    grouping: GroupingMode,
    samples: List<HeapObject2>,
    classes: ClassRegistry,
    threadSnapshots: Long2ObjectMap<ThreadSnapshot>,
    includeMissingThreads: Boolean,
): GroupedSnapshot {
    val groups: Collection<SampleGroup> = when (grouping) {
        GroupingMode.MONITORS -> {
            val groupMap = HashMap<String, SampleGroup>()
            samples.forEach { sample ->
                val groupId: String = if (
                    sample.state == ChunkContext.PARKED &&
                    sample.blockerId == 0L
                ) {
                    "Parked without blocker"
                } else {
                    // A class id the registry cannot resolve gives a null name, which is
                    // interpolated as the text "null", so the sample is still grouped by its
                    // address.
                    val blockingClass = classes.getClassDesc(sample.classId)?.className
                    "$blockingClass (address: ${sample.address})"
                }
                // Equal class name and address mean the same monitor, so its samples share one
                // group.
                groupMap.getOrPut(groupId) { SampleGroup(groupId) }.add(sample)
            }
            groupMap.values
        }
        GroupingMode.THREADS -> {
            val groupMap = Long2ObjectOpenHashMap<SampleGroup>()
            samples.forEach { sample ->
                val threadRecord = threadSnapshots.get(sample.threadId)?.threadInfo
                if (threadRecord != null) {
                    val groupId = buildString {
                        threadRecord.threadName?.let { append(it) }
                        if (!threadRecord.isVirtual && !threadRecord.isIdHidden) {
                            append(" (")
                            append(threadRecord.threadId)
                            append(")")
                        }
                        threadRecord.groupName?.let { thrdGroup ->
                            if (!threadRecord.isVirtual) {
                                append(" [")
                                append(thrdGroup)
                                append("]")
                            }
                        }
                    }
                    // A record whose name is null, whose id is hidden or virtual, and whose group
                    // is null or virtual yields an empty key; such samples are dropped rather than
                    // grouped under a blank name.
                    if (groupId.isNotEmpty()) {
                        // Groups are keyed by thread id, not by the built name, so two threads
                        // with the same name and hidden ids still get separate groups.
                        groupMap.getOrPut(threadRecord.threadId) { SampleGroup(groupId) }.add(sample)
                    }
                } else if (includeMissingThreads) {
                    // Every sample whose thread id has no record shares one fallback group, keyed
                    // by the id of AllVirtualThreads.
                    groupMap.getOrPut(AllVirtualThreads.threadId) { SampleGroup(AllVirtualThreads.threadName) }
                        .add(sample)
                }
            }
            groupMap.values()
        }
        GroupingMode.MONITOR_CLASSES -> {
            val groupMap = HashMap<String, SampleGroup>()
            samples.forEach { sample ->
                val groupId = classes.getClassDesc(sample.classId)?.className
                // Unlike MONITORS, samples whose class cannot be resolved are dropped here.
                if (groupId != null) {
                    groupMap.getOrPut(groupId) { SampleGroup(groupId) }.add(sample)
                }
            }
            groupMap.values
        }
    }
    return GroupedSnapshot().apply { sampleGroups.addAll(groups) }
}

/** `MutableMap.getOrPut` equivalent for [Long2ObjectMap]. */
inline fun <V> Long2ObjectMap<V>.getOrPut(key: Long, defaultValue: () -> V): V =
    get(key) ?: defaultValue().also { put(key, it) }

private fun buildFrames(node: CallTreeNode2?): List<FrameLocation> {
    if (node == null) return emptyList()
    val frames = ArrayList<FrameLocation>()
    var parent: CallTreeNode2 = node
    // The loop stops before the root, so the root's own frame is never included; a node that is
    // itself the root gives an empty list.
    while (parent.parent != null) {
        // Frames are added from the given node upward, so the innermost frame comes first.
        frames.add(FrameLocation(parent.method, parent.lineNumber))
        parent = parent.parent!!
    }
    return frames
}

/**
 * Collects the frames from [node] up to, but excluding, the root of its call tree;
 * returns an empty list for a `null` node.
 */
fun framesOf(node: CallTreeNode2?): List<FrameLocation> = buildFrames(node)
