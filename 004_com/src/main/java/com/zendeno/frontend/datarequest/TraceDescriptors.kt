/*
 * Converts heap frame records and call-tree filter settings into the integration layer's
 * descriptor and removal types, and maps the thread-status and liveness enums between the two
 * layers. The list converters resolve each frame id through the given LongKeyMap and pass the
 * result to toMethodDescriptor. Entries that fail to resolve are dropped rather than failing the
 * whole call, and a null receiver or null map gives an empty list.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.core.config.filter.CallTreeRemovalConfig
import com.zendeno.core.config.filter.LivenessType
import com.zendeno.core.config.filter.ThreadStatusInfo
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.util.collection.primitive.LongKeyMap
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

/**
 * Output keeps input order, so it may be shorter than the input when lookups yield null or a frame
 * has no class record.
 */
internal fun List<FrameLocation>?.toMethodDescriptors(descriptors: LongKeyMap<FrameRef?>?): List<MethodDescriptor> {
    if (this == null || descriptors == null) {
        return emptyList()
    }
    return mapNotNull { allocationTrace ->
        descriptors.get(allocationTrace.id).toMethodDescriptor()
    }
}

internal fun CallTreeRemovalConfig?.toRemovalEntries(descriptors: LongKeyMap<FrameRef?>?): List<RemovalEntry> {
    if (this == null || descriptors == null) {
        return emptyList()
    }

    // Entries are added in a fixed order: methods first, then paths, then self-value paths.
    val entries = mutableListOf<RemovalEntry>()

    // Only method entries carry the removal type name, and their path flag is false.
    for (entry in methods) {
        val descriptor = descriptors.get(entry.methodId).toMethodDescriptor() ?: continue
        entries += RemovalEntry(descriptor, false, entry.removalType.name)
    }

    // Paths are resolved through their last call tree node
    for (path in paths) {
        // An empty path has no last node, so lastOrNull gives null and the path is skipped.
        val descriptor = path.lastOrNull()?.let { descriptors.get(it.id) }.toMethodDescriptor() ?: continue
        // The true flag marks entries that came from a path rather than a single method.
        entries += RemovalEntry(descriptor, true)
    }

    // Self-value paths resolve through their last node like paths, but they are added with the
    // flag false and no removal type.
    for (path in selfValuePaths) {
        val descriptor = path.lastOrNull()?.let { descriptors.get(it.id) }.toMethodDescriptor() ?: continue
        entries += RemovalEntry(descriptor, false)
    }

    return entries
}

/**
 * Returns null when the frame or its class record is missing, which the list converters above
 * treat as "skip this entry".
 */
private fun FrameRef?.toMethodDescriptor(): MethodDescriptor? {
    if (this == null) return null
    val classDesc = classDesc ?: return null
    return MethodDescriptor(
        id,
        methodName,
        methodSignature,
        ClassDescriptor(
            classDesc.id,
            classDesc.className,
            classDesc.isInterface,
            classDesc.isArray
        )
    )
}

internal fun Liveness.toLivenessValue(): LivenessType = when (this) {
    Liveness.LIVE -> LivenessType.LIVE
    Liveness.GCED -> LivenessType.GCED
    Liveness.ALL -> LivenessType.ALL
}

/**
 * Treats an absent status as ALL, so callers always get a concrete filter value.
 */
internal fun ThreadStatus?.toThreadStatusInfoOrAll(): ThreadStatusInfo = when (this) {
    null, ThreadStatus.ALL -> ThreadStatusInfo.ALL
    ThreadStatus.RUNNING -> ThreadStatusInfo.RUNNING
    ThreadStatus.SLEEPING -> ThreadStatusInfo.SLEEPING
    ThreadStatus.BLOCKING -> ThreadStatusInfo.BLOCKING
    ThreadStatus.NET_IO -> ThreadStatusInfo.NET_IO
}

/**
 * The reverse direction also maps null to ALL.
 */
internal fun ThreadStatusInfo?.toThreadStatus(): ThreadStatus = when (this) {
    null, ThreadStatusInfo.ALL -> ThreadStatus.ALL
    ThreadStatusInfo.RUNNING -> ThreadStatus.RUNNING
    ThreadStatusInfo.SLEEPING -> ThreadStatus.SLEEPING
    ThreadStatusInfo.BLOCKING -> ThreadStatus.BLOCKING
    ThreadStatusInfo.NET_IO -> ThreadStatus.NET_IO
}

internal fun ThreadStatus.toThreadStatusInfo(): ThreadStatusInfo = when (this) {
    ThreadStatus.ALL -> ThreadStatusInfo.ALL
    ThreadStatus.RUNNING -> ThreadStatusInfo.RUNNING
    ThreadStatus.SLEEPING -> ThreadStatusInfo.SLEEPING
    ThreadStatus.BLOCKING -> ThreadStatusInfo.BLOCKING
    ThreadStatus.NET_IO -> ThreadStatusInfo.NET_IO
}
