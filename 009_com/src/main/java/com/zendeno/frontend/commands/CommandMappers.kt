/*
 * Converts between the integrations command types and the core request and heap types. Thread
 * status and liveness map one-to-one by constant, and the nullable forms treat null as ALL. Method
 * lists and removal sets are resolved through a MethodTable into MethodDescriptors. A method that
 * cannot be resolved, or that has no class descriptor, is dropped rather than causing a failure. A
 * null input or a null table yields an empty list.
 */
package com.zendeno.frontend.commands

import com.zendeno.core.source.data.MethodTable
import com.zendeno.core.source.request.LivenessMode
import com.zendeno.core.source.request.RemovalSet
import com.zendeno.core.source.request.ThreadStateKind
import com.zendeno.core.heap.CallInfo
import com.zendeno.core.heap.MethodInfo
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

private fun Liveness.convertLiveness(): LivenessMode {
    return when (this) {
        Liveness.LIVE -> LivenessMode.LIVE
        Liveness.GCED -> LivenessMode.GCED
        Liveness.ALL -> LivenessMode.ALL
    }
}

private fun ThreadStatus.convertThreadStatus(): ThreadStateKind {
    return when (this) {
        ThreadStatus.ALL -> ThreadStateKind.ALL
        ThreadStatus.RUNNING -> ThreadStateKind.RUNNING
        ThreadStatus.SLEEPING -> ThreadStateKind.SLEEPING
        ThreadStatus.BLOCKING -> ThreadStateKind.BLOCKING
        ThreadStatus.NET_IO -> ThreadStateKind.NET_IO
    }
}

/**
 * A null receiver is read as ThreadStateKind.ALL, so a missing state becomes ThreadStatus.ALL.
 */
fun ThreadStateKind?.toExternalStatus(): ThreadStatus {
    return when (this ?: ThreadStateKind.ALL) {
        ThreadStateKind.ALL -> ThreadStatus.ALL
        ThreadStateKind.RUNNING -> ThreadStatus.RUNNING
        ThreadStateKind.SLEEPING -> ThreadStatus.SLEEPING
        ThreadStateKind.BLOCKING -> ThreadStatus.BLOCKING
        ThreadStateKind.NET_IO -> ThreadStatus.NET_IO
    }
}

/**
 * The mirror of toExternalStatus: a null status is read as ThreadStatus.ALL before mapping.
 */
fun ThreadStatus?.toThreadStateKind(): ThreadStateKind {
    return when (this ?: ThreadStatus.ALL) {
        ThreadStatus.ALL -> ThreadStateKind.ALL
        ThreadStatus.RUNNING -> ThreadStateKind.RUNNING
        ThreadStatus.SLEEPING -> ThreadStateKind.SLEEPING
        ThreadStatus.BLOCKING -> ThreadStateKind.BLOCKING
        ThreadStatus.NET_IO -> ThreadStateKind.NET_IO
    }
}

/**
 * The result can be shorter than the input: for example, three MethodInfo entries where one id has
 * no class descriptor give two descriptors.
 */
fun List<MethodInfo>?.toMethodDescriptors(methods: MethodTable?): List<MethodDescriptor> {
    return if (this == null || methods == null) {
        emptyList()
    } else {
        // The lookup result goes straight into the nullable-receiver toMethodDescriptor, which
        // returns null for a failed lookup so mapNotNull skips it.
        mapNotNull { methods.lookup(it.methodId()).toMethodDescriptor() }
    }
}

/**
 * Entries are appended in a fixed order: direct method removals first, flagged false and carrying
 * the removal kind's name. Then come marked paths flagged true, and last unmarked paths flagged
 * false.
 */
fun RemovalSet?.toRemovalEntries(methods: MethodTable?): List<RemovalEntry> {
    return if (this == null || methods == null) {
        emptyList()
    } else {
        val entries = ArrayList<RemovalEntry>()
        methodRemovals().mapNotNullTo(entries) {
            it.methodId().let(methods::lookup)?.toMethodDescriptor()?.let { descriptor ->
                RemovalEntry(descriptor, false, it.kind().name)
            }
        }
        // Only the last method of each call path is reported
        markedPaths().mapNotNullTo(entries) { path ->
            val descriptor = path.lastOrNull()?.let { methods.lookup(it.methodId()) }?.toMethodDescriptor()
            // An empty path has no last element, so it is skipped instead of producing an entry.
            descriptor?.let { RemovalEntry(it, true) }
        }
        unmarkedPaths().mapNotNullTo(entries) { path ->
            val descriptor = path.lastOrNull()?.let { methods.lookup(it.methodId()) }?.toMethodDescriptor()
            descriptor?.let { RemovalEntry(it, false) }
        }
        entries
    }
}

/**
 * Returns null when the receiver is null or has no class descriptor. Otherwise it copies the
 * method id, name and signature, plus the class id, name, flags and depth, into integrations
 * types.
 */
private fun CallInfo?.toMethodDescriptor(): MethodDescriptor? {
    val classInfo = this?.classDescriptor()
    return if (this != null && classInfo != null) {
        MethodDescriptor(
            methodId(),
            methodName,
            methodSignature,
            ClassDescriptor(
                classInfo.id(),
                classInfo.className(),
                classInfo.flags(),
                classInfo.depth()
            )
        )
    } else null
}

/**
 * Public entry point for the private status converter, used by DataRequestHandler when building
 * requests.
 */
fun toInternalStatus(status: ThreadStatus): ThreadStateKind {
    return status.convertThreadStatus()
}

fun toInternalLiveness(liveness: Liveness): LivenessMode {
    return liveness.convertLiveness()
}
