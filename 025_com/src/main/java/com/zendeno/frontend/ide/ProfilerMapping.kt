/*
 * Translates thread-state and liveness enums between the integration commands and the core JFR
 * filter model. It also resolves call-tree method ids into MethodDescriptor lists through an
 * IdToDescriptionMap. Any id whose node or class is missing is dropped rather than replaced by a
 * placeholder. toRemovalEntries flattens a CallTreeFilter's methods, paths and self-value paths
 * into one list, in that order.
 */
package com.zendeno.frontend.ide

import com.zendeno.core.model.CallNode
import com.zendeno.core.model.IdLineNumberPair
import com.zendeno.core.jfr.filter.CallTreeFilter
import com.zendeno.core.jfr.filter.CallTreeMode
import com.zendeno.core.jfr.filter.LivenessMode
import com.zendeno.core.util.collection.map.IdToDescriptionMap
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

/**
 * The when has no else branch, so adding a Liveness constant breaks compilation instead of leaving
 * that value unmapped.
 */
private fun mapLiveness(liveness: Liveness): LivenessMode = when (liveness) {
    Liveness.LIVE -> LivenessMode.LIVE
    Liveness.GCED -> LivenessMode.GCED
    Liveness.ALL -> LivenessMode.ALL
}

private fun mapThreadStatus(status: ThreadStatus): CallTreeMode = when (status) {
    ThreadStatus.ALL -> CallTreeMode.ALL
    ThreadStatus.RUNNING -> CallTreeMode.RUNNING
    ThreadStatus.SLEEPING -> CallTreeMode.SLEEPING
    ThreadStatus.BLOCKING -> CallTreeMode.BLOCKING
    ThreadStatus.NET_IO -> CallTreeMode.NET_IO
}

internal fun convertThreadStatus(status: ThreadStatus): CallTreeMode = mapThreadStatus(status)

/**
 * A null mode maps to ALL, the same as in toCoreThreadStatus, so null becomes ALL in both
 * directions.
 */
internal fun toThreadStatus(mode: CallTreeMode?): ThreadStatus = when (mode) {
    CallTreeMode.ALL, null -> ThreadStatus.ALL
    CallTreeMode.RUNNING -> ThreadStatus.RUNNING
    CallTreeMode.SLEEPING -> ThreadStatus.SLEEPING
    CallTreeMode.BLOCKING -> ThreadStatus.BLOCKING
    CallTreeMode.NET_IO -> ThreadStatus.NET_IO
}

internal fun toCoreThreadStatus(status: ThreadStatus?): CallTreeMode = when (status) {
    ThreadStatus.ALL, null -> CallTreeMode.ALL
    ThreadStatus.RUNNING -> CallTreeMode.RUNNING
    ThreadStatus.SLEEPING -> CallTreeMode.SLEEPING
    ThreadStatus.BLOCKING -> CallTreeMode.BLOCKING
    ThreadStatus.NET_IO -> CallTreeMode.NET_IO
}

internal fun toCoreLiveness(liveness: Liveness): LivenessMode = mapLiveness(liveness)

/**
 * Builds a new ClassDescriptor on every call, with no caching. It returns null when the node or
 * its classInfo is absent, and callers use that null to skip the entry.
 */
private fun toMethodDescriptor(callNode: CallNode?): MethodDescriptor? {
    val classInfo = callNode?.classInfo
    if (callNode == null || classInfo == null) {
        return null
    }
    val classDescriptor = ClassDescriptor(
        classInfo.id,
        classInfo.className,
        classInfo.accessFlags,
        classInfo.loaderId
    )
    return MethodDescriptor(
        callNode.id,
        callNode.methodName,
        callNode.methodSignature,
        classDescriptor
    )
}

/**
 * Keeps the list order and any duplicates. For example, ids 5, 9, 5 where 9 resolves to nothing
 * give two descriptors, both for id 5. A null argument gives an empty list.
 */
fun toMethodDescriptors(
    list: List<IdLineNumberPair>?,
    idMap: IdToDescriptionMap<CallNode>?
): List<MethodDescriptor> {
    if (list == null || idMap == null) {
        return emptyList()
    } else {
        val result = ArrayList<MethodDescriptor>()
        for (pair in list) {
            val descriptor = toMethodDescriptor(idMap.getDescription(pair.id))
            if (descriptor != null) {
                result.add(descriptor)
            }
        }
        return result
    }
}

internal fun toRemovalEntries(
    removalConfig: CallTreeFilter?,
    idMap: IdToDescriptionMap<CallNode>?
): List<RemovalEntry> {
    if (removalConfig == null || idMap == null) {
        return emptyList()
    } else {
        val result = ArrayList<RemovalEntry>()
        // Method entries carry false and keep the name of the entry's mode enum as text.
        result.addAll(
            removalConfig.getMethods().mapNotNull { entry ->
                toMethodDescriptor(idMap.getDescription(entry.id))?.let { descriptor ->
                    descriptor to entry.mode
                }
            }.map { entryPair ->
                RemovalEntry(entryPair.first, false, entryPair.second.name)
            }
        )
        // A path is identified by the method at its end
        result.addAll(
            removalConfig.getPaths().mapNotNull { path ->
                val lastEntry = path.lastOrNull()
                // An empty path has no last entry, so it is dropped just like an id that does not
                // resolve.
                toMethodDescriptor(lastEntry?.let { idMap.getDescription(it.id) })
            }.map { descriptor ->
                RemovalEntry(descriptor, true)
            }
        )
        // Self-value paths resolve the same way but carry false. A filter with two resolvable
        // methods, one path and one self-value path yields four entries, flagged false, false,
        // true, false.
        result.addAll(
            removalConfig.getSelfValuePaths().mapNotNull { path ->
                val lastEntry = path.lastOrNull()
                toMethodDescriptor(lastEntry?.let { idMap.getDescription(it.id) })
            }.map { descriptor ->
                RemovalEntry(descriptor, false)
            }
        )
        return result
    }
}
