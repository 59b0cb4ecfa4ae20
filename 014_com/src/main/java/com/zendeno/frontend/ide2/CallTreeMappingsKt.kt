/*
 * Converts between the core recording and call-tree types and the command and descriptor types
 * used by integrations. Liveness and thread status enums are mapped one to one, and the nullable
 * thread-status variants treat null as ALL in both directions. Method lists and removal configs
 * resolve each method id through a ClassLookup, then build a MethodDescriptor with
 * toMethodDescriptor. Methods that cannot be resolved, or that have no class, are silently
 * dropped, so output lists can be shorter than their input.
 */
package com.zendeno.frontend.ide2

import com.zendeno.core.calltree.FilterItem
import com.zendeno.core.calltree.MethodInfo2
import com.zendeno.core.recording.ObjectScope
import com.zendeno.core.recording.ProfileFilters
import com.zendeno.core.recording.ThreadStatus2
import com.zendeno.core.util.data.lookup.ClassLookup
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

/**
 * The when is exhaustive over the enum, so a new Liveness constant will not compile until it is
 * mapped here.
 */
private fun mapLiveness(liveness: Liveness): ObjectScope = when (liveness) {
    Liveness.LIVE -> ObjectScope.LIVE
    Liveness.GCED -> ObjectScope.GCED
    Liveness.ALL -> ObjectScope.ALL
}

private fun mapThreadStatus(status: ThreadStatus): ThreadStatus2 = when (status) {
    ThreadStatus.ALL -> ThreadStatus2.ALL
    ThreadStatus.RUNNING -> ThreadStatus2.RUNNING
    ThreadStatus.SLEEPING -> ThreadStatus2.SLEEPING
    ThreadStatus.BLOCKING -> ThreadStatus2.BLOCKING
    ThreadStatus.NET_IO -> ThreadStatus2.NET_IO
}

fun toCoreLiveness(liveness: Liveness): ObjectScope = mapLiveness(liveness)

fun toCoreStatus(status: ThreadStatus): ThreadStatus2 = mapThreadStatus(status)

/**
 * Unlike toCoreStatus, this accepts null and maps it to ALL, the same as an explicit ALL.
 */
fun toCoreThreadStatus(status: ThreadStatus?): ThreadStatus2 = when (status) {
    null, ThreadStatus.ALL -> ThreadStatus2.ALL
    ThreadStatus.RUNNING -> ThreadStatus2.RUNNING
    ThreadStatus.SLEEPING -> ThreadStatus2.SLEEPING
    ThreadStatus.BLOCKING -> ThreadStatus2.BLOCKING
    ThreadStatus.NET_IO -> ThreadStatus2.NET_IO
}

/**
 * Both null and ALL come back as ThreadStatus.ALL, so a null status run through toCoreThreadStatus
 * and then this function returns ALL, not null.
 */
fun fromCoreThreadStatus(threadStatus: ThreadStatus2?): ThreadStatus = when (threadStatus) {
    null, ThreadStatus2.ALL -> ThreadStatus.ALL
    ThreadStatus2.RUNNING -> ThreadStatus.RUNNING
    ThreadStatus2.SLEEPING -> ThreadStatus.SLEEPING
    ThreadStatus2.BLOCKING -> ThreadStatus.BLOCKING
    ThreadStatus2.NET_IO -> ThreadStatus.NET_IO
}

/**
 * Extracts a list of method descriptors from the call tree path.
 */
fun toMethodDescriptors(list: List<FilterItem>?, lookup: ClassLookup<MethodInfo2>?): List<MethodDescriptor> {
    // A missing list or lookup gives an empty list rather than null, so callers can iterate
    // without checks.
    if (list == null || lookup == null) {
        return emptyList()
    }
    val descriptors = ArrayList<MethodDescriptor>()
    for (item in list) {
        // An item whose method id has no MethodInfo2, or whose info has no class, is skipped, so
        // three items can yield fewer than three descriptors.
        val descriptor = toMethodDescriptor(lookup.getMethodInfo(item.methodId))
        if (descriptor != null) {
            descriptors.add(descriptor)
        }
    }
    return descriptors
}

fun toRemovalEntries(callTreeRemovalConfig: ProfileFilters?, lookup: ClassLookup<MethodInfo2>?): List<RemovalEntry> {
    if (callTreeRemovalConfig == null || lookup == null) {
        return emptyList()
    }
    val result = ArrayList<RemovalEntry>()
    val idEntries = ArrayList<MethodDescriptor>()
    // Single-method removals are collected first, so in the result every entry flagged false comes
    // before the path entries flagged true.
    for (id in callTreeRemovalConfig.methods) {
        val descriptor = toMethodDescriptor(lookup.getMethodInfo(id))
        if (descriptor != null) {
            idEntries.add(descriptor)
        }
    }
    for (descriptor in idEntries) {
        result.add(RemovalEntry(descriptor, false))
    }
    val groupEntries = ArrayList<MethodDescriptor>()
    for (group in callTreeRemovalConfig.paths) {
        // Only the last item of each path identifies the removal; an empty path gives null and is
        // skipped.
        val descriptor = toMethodDescriptor(group.lastOrNull()?.let { lookup.getMethodInfo(it.methodId) })
        if (descriptor != null) {
            groupEntries.add(descriptor)
        }
    }
    for (descriptor in groupEntries) {
        result.add(RemovalEntry(descriptor, true))
    }
    return result
}

private fun toMethodDescriptor(methodDesc: MethodInfo2?): MethodDescriptor? {
    if (methodDesc == null) {
        return null
    }
    // A method without class data cannot form a MethodDescriptor, so it is reported as null and
    // dropped by the callers above.
    val classDesc = methodDesc.classDesc ?: return null
    val classDescriptor = ClassDescriptor(classDesc.classId, classDesc.className, classDesc.instanceSize, classDesc.isLoadedFlag)
    return MethodDescriptor(methodDesc.methodId, methodDesc.methodName, methodDesc.methodSignature, classDescriptor)
}
