/*
 * Builds a GroupResult by sorting filtered profile events into named EventGroups, keyed by
 * monitor, by thread or by monitor class as the grouping type chooses. In class and thread modes,
 * events with no resolvable name are dropped. The exception is thread mode with allVirtual set,
 * where events with no thread sample are pooled. getOrCompute is the lookup-or-create helper for
 * the Long-keyed thread map.
 */
@file:JvmName("SampleGrouper")

package com.zendeno.core.jfr

import com.zendeno.core.calltree.request.GroupingType
import com.zendeno.core.snapshot.ClassDescRegistry
import com.zendeno.core.calltree.snapshot.GroupResult
import com.zendeno.core.model.EventGroup
import com.zendeno.core.model.EventKind
import com.zendeno.core.model.ProfileEvent
import com.zendeno.core.util.collections.primitive.Cache
import com.zendeno.core.util.collections.primitive.NodeMap

/** Groups the events by monitor, by thread or by monitor class. */
fun groupSamples(grouping: GroupingType, filteredEvents: List<ProfileEvent>, classDescs: ClassDescRegistry, threadResults: Cache<ThreadResult>, allVirtual: Boolean): GroupResult {

    val groupings = when (grouping) {
        GroupingType.MONITORS -> {
            val map = HashMap<String, EventGroup>()

            for (filteredEvent in filteredEvents) {
                // Parked events with a zero blocker id share one group; others are keyed by type
                // name and address, so two monitors of one class stay apart. A missing class
                // description yields "null" in the name rather than dropping the event.
                val name = if (filteredEvent.kind == EventKind.PARKED && filteredEvent.blockerId == 0L) {
                    "Parked without blocker"
                }
                else {
                    classDescs.getClassDesc(filteredEvent.classId)?.typeName + " (address: " + filteredEvent.address + ")"
                }

                map.getOrPut(name) {
                    EventGroup(name)
                }.add(filteredEvent)
            }
            map.values
        }
        GroupingType.THREADS -> {
            val groupsByThread: NodeMap<EventGroup> = NodeMap<EventGroup>()

            for (filteredEvent in filteredEvents) {
                val threadResult = threadResults.get(filteredEvent.threadId)
                val thread = threadResult?.sample

                if (thread != null) {
                    // Example: thread worker-1 in group main gives "worker-1 [main]". Without a
                    // group the bare thread name is used, and a null name drops the event.
                    val name = if (thread.groupName != null) thread.threadName + " [" + thread.groupName + "]" else thread.threadName
                    if (name != null) {
                        // Groups are keyed by thread id, so same-named threads get separate
                        // groups; the name is used only when a group is created.
                        getOrCompute(groupsByThread, thread.threadId) {
                            EventGroup(name)
                        }.add(filteredEvent)
                    }
                }
                else if (allVirtual) {
                    getOrCompute(groupsByThread, ThreadConstants.ALL_VIRTUAL_THREADS.threadId) {
                        EventGroup(ThreadConstants.ALL_VIRTUAL_THREADS.threadName)
                    }.add(filteredEvent)
                }
            }
            groupsByThread.values()
        }
        GroupingType.MONITOR_CLASSES -> {
            val hashMap = HashMap<String, EventGroup>()

            for (filteredEvent in filteredEvents) {
                val typeName = classDescs.getClassDesc(filteredEvent.classId)?.typeName
                if (typeName != null) {
                    hashMap.getOrPut(typeName) {
                        EventGroup(typeName)
                    }.add(filteredEvent)
                }
            }
            hashMap.values
        }
    }
    val result = GroupResult()
    result.groups.addAll(groupings)
    return result
}

/**
 * Looks up key l and, only on a miss, calls function once and stores its result, so later calls
 * with that key return the stored value.
 */
inline fun<V> getOrCompute(w: Cache<V >, l: Long, function: ()->V) : V {
    var node = w.get(l);
    if (node == null) {
        node = function();
        w.put(l, node);
    }
    return node
}
