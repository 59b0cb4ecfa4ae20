/*
 * Converts between integration command enums and core analysis filter types, in both directions.
 * It also builds method descriptor lists from stack nodes and removal results. The native scope
 * conversions turn null or unmatched values into ALL. The descriptor builders look up each method
 * id through ProfileData and quietly drop any entry whose method or declaring class can't be
 * found. Unlike ClassDescriptorCache, these builders make a new class descriptor for every method.
 */
@file:JvmName("DescriptorMapper")

package com.zendeno.frontend.integration.mapping

import com.zendeno.agent.probe.structures.ValueScope
import com.zendeno.core.analysis.data.ProfileData
import com.zendeno.core.analysis.filter.LivenessFilter
import com.zendeno.core.analysis.filter.ProbeValueScope
import com.zendeno.core.analysis.filter.RemovedMethods
import com.zendeno.core.model.MethodRef
import com.zendeno.core.model.StackNode
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

/**
 * There is no else branch, so the when must cover every Liveness constant; adding a constant stops
 * compilation until it is mapped here.
 */
fun mapLiveness(liveness: Liveness): LivenessFilter {
    return when (liveness) {
        Liveness.LIVE -> LivenessFilter.LIVE
        Liveness.GCED -> LivenessFilter.GCED
        Liveness.ALL -> LivenessFilter.ALL
    }
}

fun mapThreadStatus(status: ThreadStatus): ProbeValueScope {
    return when (status) {
        ThreadStatus.ALL -> ProbeValueScope.ALL
        ThreadStatus.RUNNING -> ProbeValueScope.RUNNING
        ThreadStatus.SLEEPING -> ProbeValueScope.SLEEPING
        ThreadStatus.BLOCKING -> ProbeValueScope.BLOCKING
        ThreadStatus.NET_IO -> ProbeValueScope.NET_IO
    }
}

/**
 * The parameter is typed ValueScope but is matched against ProbeValueScope constants. Null or any
 * other value, ProbeValueScope.ALL included, gives ThreadStatus.ALL.
 */
fun fromNativeThreadStatus(value: ValueScope?): ThreadStatus {
    return when (value) {
        ProbeValueScope.RUNNING -> ThreadStatus.RUNNING
        ProbeValueScope.SLEEPING -> ThreadStatus.SLEEPING
        ProbeValueScope.BLOCKING -> ThreadStatus.BLOCKING
        ProbeValueScope.NET_IO -> ThreadStatus.NET_IO
        else -> ThreadStatus.ALL
    }
}

/**
 * A null status reaches else and maps to ProbeValueScope.ALL.
 */
fun toNativeThreadStatus(status: ThreadStatus?): ProbeValueScope {
    return when (status) {
        ThreadStatus.RUNNING -> ProbeValueScope.RUNNING
        ThreadStatus.SLEEPING -> ProbeValueScope.SLEEPING
        ThreadStatus.BLOCKING -> ProbeValueScope.BLOCKING
        ThreadStatus.NET_IO -> ProbeValueScope.NET_IO
        else -> ProbeValueScope.ALL
    }
}

fun toMethodDescriptors(list: List<StackNode>?, profileData: ProfileData?): List<MethodDescriptor> {
    // If either input is missing, the result is an empty list rather than null.
    if (list == null || profileData == null) return emptyList()
    return ArrayList<MethodDescriptor>().apply {
        for (node in list) {
            // A node is skipped if its id doesn't resolve or its method has no declaring class, so
            // the result can be shorter than list.
            toMethodDescriptor(profileData.methodById(node.methodId()))?.let {
                add(it)
            }
        }
    }
}

fun toRemovalEntries(removals: RemovedMethods?, profileData: ProfileData?): List<RemovalEntry> {
    if (removals == null || profileData == null) return emptyList()
    return ArrayList<RemovalEntry>().apply {
        // The output comes in three groups, in this order: kind-tagged entries, then flagged
        // stacks, then unflagged stacks.
        for (entry in removals.entries()) {
            toMethodDescriptor(profileData.methodById(entry.methodId()))?.let {
                // Plain entries carry the kind enum's name string, with the flag set to false.
                add(RemovalEntry(it, false, entry.kind().name))
            }
        }
        // The last node of each stack identifies the method
        for (stack in removals.flaggedStacks()) {
            // An empty stack gives null through lastOrNull, so it adds nothing.
            val method = stack.lastOrNull()?.let { profileData.methodById(it.methodId()) }
            toMethodDescriptor(method)?.let {
                add(RemovalEntry(it, true))
            }
        }
        for (stack in removals.unflaggedStacks()) {
            val method = stack.lastOrNull()?.let { profileData.methodById(it.methodId()) }
            toMethodDescriptor(method)?.let {
                add(RemovalEntry(it, false))
            }
        }
    }
}

private fun toMethodDescriptor(method: MethodRef?): MethodDescriptor? {
    val declaringClass = method?.declaringClass()
    // This check comes after the safe call, so a null method and a method with no declaring class
    // both return null.
    if (method == null || declaringClass == null) return null
    val classDescriptor = ClassDescriptor(
        declaringClass.id(),
        declaringClass.name(),
        declaringClass.loaderInfo(),
        declaringClass.sourceInfo(),
        declaringClass.moduleInfo()
    )
    return MethodDescriptor(method.id(), method.methodName, method.methodSignature, classDescriptor)
}
