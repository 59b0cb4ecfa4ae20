/*
 * Groups monitor events into MonitorGroups by monitor instance, by waiting thread or by monitor
 * class, and returns them in a MonitorGroupList. The class registry supplies class names and the
 * thread map supplies thread names; a small getOrPut extension lets Trove maps be filled the same
 * way as HashMap.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ProfileEvent as Event
import com.zendeno.core.model.MonitorGroup
import com.zendeno.core.model.EventKind
import gnu.trove.map.TLongObjectMap as IdToDescriptionMap
import gnu.trove.map.hash.TLongObjectHashMap as ThreadDataMap
import com.zendeno.core.recording.MonitorType
import com.zendeno.core.view.results.MonitorGroupList

fun buildMonitorGroups(type: MonitorType, monitorEntries: List<Event>, classIdToClassDesc: IdToDescriptionMap<ClassInfo>,
                       threadDataMap: ThreadDataMap<ThreadData2>): MonitorGroupList {
    val groups = when (type) {
        MonitorType.MONITORS -> {
            val groups = HashMap<String, MonitorGroup>()
            for (event in monitorEntries) {
                // All parked events without a monitor share one group. Other events are keyed by
                // class name and monitor address; an unknown class makes the name start with the
                // text "null" through string concatenation.
                val groupName = if (event.type === EventKind.PARKED && event.monitorId == 0L) {
                    "Parked without blocker"
                } else {
                    classIdToClassDesc.get(event.classId)?.name + " (address: " + event.monitorIdHex + ")"
                }
                groups.getOrPut(groupName) { MonitorGroup(groupName) }.add(event)
            }
            groups.values
        }
        MonitorType.THREADS -> {
            val groups = ThreadDataMap<MonitorGroup>()
            for (event in monitorEntries) {
                // Events whose waiting thread has no entry in threadDataMap are left out.
                val threadId = threadDataMap.get(event.waitingThreadId)?.threadInfo
                if (threadId != null) {
                    // The group name comes from the first event seen for a thread. A null name
                    // with no group leaves the event out, while a null name with a group still
                    // yields a name.
                    val groupName = if (threadId.getGroupName() != null)
                        threadId.getThreadName() + " [" + threadId.getGroupName() + "]" else threadId.getThreadName()
                    if (groupName != null) {
                        // Keyed by thread id, so threads with the same name stay in separate
                        // groups.
                        groups.getOrPut(threadId.getThreadId()) { MonitorGroup(groupName) }.add(event)
                    }
                }
            }
            groups.valueCollection()
        }
        MonitorType.MONITOR_CLASSES -> {
            val groups = HashMap<String, MonitorGroup>()
            for (event in monitorEntries) {
                // Events of unknown classes are left out.
                classIdToClassDesc.get(event.classId)?.name?.let {
                    groups.getOrPut(it) { MonitorGroup(it) }.add(event)
                }
            }
            groups.values
        }
    }
    val result = MonitorGroupList()
    // Group order follows the map's iteration order and is not sorted.
    result.groups.addAll(groups)
    return result
}

/**
 * Trove's get returns null for a missing key, so a key mapped to null also counts as missing and
 * receives a new value.
 */
inline fun <V> IdToDescriptionMap<V>.getOrPut(id: Long, defaultValue: () -> V): V {
    return get(id) ?: run {
        val answer = defaultValue()
        put(id, answer)
        answer
    }
}
