/*
 * Translates between the integration command enums and the core call-tree request enums, and
 * resolves core method records into MethodDescriptor values. The list and filter converters look
 * up each address through a SnapshotLookup and convert the MethodInfo found with the private
 * toMethodDescriptor. Anything that cannot be resolved, or has no class info, is silently dropped.
 * The nullable enum converters treat null as ALL.
 */
package com.zendeno.frontend.descriptors

import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.calltree.request.LivenessMode
import com.zendeno.core.calltree.request.ProfileFilters
import com.zendeno.core.snapshot.SnapshotLookup
import com.zendeno.core.model.MethodInfo
import com.zendeno.core.model.ObjectLocation
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

private fun mapLiveness(liveness: Liveness): LivenessMode =
    when (liveness) {
        Liveness.LIVE -> LivenessMode.LIVE
        Liveness.GCED -> LivenessMode.GCED
        Liveness.ALL -> LivenessMode.ALL
    }

private fun mapThreadStatus(status: ThreadStatus): CallTreeScope =
    when (status) {
        ThreadStatus.ALL -> CallTreeScope.ALL
        ThreadStatus.RUNNING -> CallTreeScope.RUNNING
        ThreadStatus.SLEEPING -> CallTreeScope.SLEEPING
        ThreadStatus.BLOCKING -> CallTreeScope.BLOCKING
        ThreadStatus.NET_IO -> CallTreeScope.NET_IO
    }

fun List<ObjectLocation>?.toMethodDescriptors(lookup: SnapshotLookup?): List<MethodDescriptor> {
    // A null list or a null lookup gives an empty list rather than an error.
    if (this == null || lookup == null) return emptyList()
    // mapNotNull drops locations whose method is not found or lacks class info, so the result can
    // be shorter than the input.
    return mapNotNull { objectLocation -> lookup.findMethodDesc(objectLocation.address).toMethodDescriptor() }
}

/**
 * Entries come out in a fixed order: plain entries, then start paths flagged true, then end paths
 * flagged false. For example, one resolvable entry, start path and end path give three entries in
 * that order.
 */
fun ProfileFilters?.toRemovalEntries(lookup: SnapshotLookup?): List<RemovalEntry> {
    if (this == null || lookup == null) return emptyList()
    val list = mutableListOf<RemovalEntry>()
    for (entry in this.entries) {
        // Plain entries are looked up by their time value rather than an address, and carry their
        // kind's enum name.
        val desc = lookup.findMethodDesc(entry.time).toMethodDescriptor() ?: continue
        list.add(RemovalEntry(desc, false, entry.kind.name))
    }
    for (path in this.startPaths) {
        // Only the last location of each path is resolved; an empty path gives null from
        // lastOrNull and is skipped.
        val desc = path.lastOrNull()?.let { lookup.findMethodDesc(it.address) }.toMethodDescriptor() ?: continue
        list.add(RemovalEntry(desc, true))
    }
    for (path in this.endPaths) {
        val desc = path.lastOrNull()?.let { lookup.findMethodDesc(it.address) }.toMethodDescriptor() ?: continue
        list.add(RemovalEntry(desc, false))
    }
    return list
}

private fun MethodInfo?.toMethodDescriptor(): MethodDescriptor? {
    val descriptor2 = this ?: return null
    // A method without class info is dropped, whereas mapClassDescriptor substitutes
    // ClassDescriptor.UNKNOWN for a missing class.
    val classInfo = descriptor2.classInfo ?: return null
    return MethodDescriptor(
        descriptor2.id,
        descriptor2.methodName,
        descriptor2.methodSignature,
        ClassDescriptor(classInfo.classId, classInfo.className, classInfo.classIndex, classInfo.isTracked)
    )
}

fun ThreadStatus?.toCoreStatus(): CallTreeScope = when (this) {
    // Null gives the same result as an explicit ALL.
    ThreadStatus.ALL, null -> CallTreeScope.ALL
    ThreadStatus.RUNNING -> CallTreeScope.RUNNING
    ThreadStatus.SLEEPING -> CallTreeScope.SLEEPING
    ThreadStatus.BLOCKING -> CallTreeScope.BLOCKING
    ThreadStatus.NET_IO -> CallTreeScope.NET_IO
}

fun Liveness.toCoreLiveness(): LivenessMode = mapLiveness(this)

fun ThreadStatus.toCoreThreadStatus(): CallTreeScope = mapThreadStatus(this)

fun CallTreeScope?.toThreadStatus(): ThreadStatus = when (this) {
    // Null falls back to ALL; for every non-null value this is the exact inverse of toCoreStatus.
    CallTreeScope.ALL, null -> ThreadStatus.ALL
    CallTreeScope.RUNNING -> ThreadStatus.RUNNING
    CallTreeScope.SLEEPING -> ThreadStatus.SLEEPING
    CallTreeScope.BLOCKING -> ThreadStatus.BLOCKING
    CallTreeScope.NET_IO -> ThreadStatus.NET_IO
}
