/*
 * Builds a MonitorResult by bucketing monitor entries into MonitorGroups according to the
 * requested MonitorType, looking up class descriptions by class id and thread info by thread id.
 * The thread and class modes drop entries whose lookups fail, and the getOrPut extension below
 * supports the Long-keyed thread grouping.
 */
package com.zendeno.core.recording

import com.zendeno.core.config.model.MonitorResult
import com.zendeno.core.config.types.MonitorType
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.events.MonitorEntry
import com.zendeno.core.events.MonitorGroup
import com.zendeno.core.events.MonitorState
import com.zendeno.core.heap.ThreadInfo2
import com.zendeno.core.util.collections.primitive.LongKeyHashMap
import com.zendeno.core.util.collections.primitive.LongKeyMap

// Groups the monitor entries by monitor, by thread or by monitor class, depending on type.
fun collectMonitors(
    type: MonitorType,
    monitorEntries: List<MonitorEntry>,
    classIdToClassDesc: LongKeyMap<ClassRecord>,
    threadDataMap: LongKeyHashMap<SampleWriter>
): MonitorResult {
    val groups: Collection<MonitorGroup> = when (type) {
        MonitorType.MONITORS -> {
            val grouped = HashMap<String, MonitorGroup>()
            for (entry in monitorEntries) {
                // Parked entries with a zero blocker all share one bucket; every other entry is
                // keyed by class name plus address, so separate instances of one class stay apart,
                // and an unknown class appears as "null" in the key.
                val key = if (entry.state == MonitorState.PARKED && entry.blocker == 0L) {
                    "Parked without blocker"
                } else {
                    val cd = classIdToClassDesc.get(entry.classId)
                    "${cd?.className} (address: ${entry.address})"
                }
                grouped.getOrPut(key) { MonitorGroup(key) }.add(entry)
            }
            grouped.values
        }
        MonitorType.THREADS -> {
            val grouped = LongKeyHashMap<MonitorGroup>()
            for (entry in monitorEntries) {
                val tdata = threadDataMap.get(entry.threadId)
                // Entries whose thread has no writer or no threadInfo are skipped.
                val info: ThreadInfo2 = tdata?.threadInfo ?: continue
                val key = if (info.groupName != null) {
                    "${info.threadName} [${info.groupName}]"
                } else {
                    info.threadName
                } ?: continue
                // Grouped by threadId rather than label, so two threads with the same name stay
                // separate; the label comes from the first entry seen.
                grouped.getOrPut(info.threadId) { MonitorGroup(key) }.add(entry)
            }
            grouped.values
        }
        MonitorType.MONITOR_CLASSES -> {
            val grouped = HashMap<String, MonitorGroup>()
            for (entry in monitorEntries) {
                // Unlike MONITORS, unknown classes are dropped here, and all instances of a class
                // merge into one group.
                val cd = classIdToClassDesc.get(entry.classId) ?: continue
                val key = cd.className ?: continue
                grouped.getOrPut(key) { MonitorGroup(key) }.add(entry)
            }
            grouped.values
        }
    }

    val result = MonitorResult()
    result.groups.addAll(groups)
    return result
}

inline fun <V> LongKeyMap<V>.getOrPut(key: Long, defaultValue: () -> V): V {
    // A stored null counts as absent, so defaultValue runs again and overwrites it.
    return get(key) ?: defaultValue().also { put(key, it) }
}
