package com.zendeno.core.jfr

import com.zendeno.core.jfr.probe.BufferedEvent
import com.zendeno.core.jfr.probe.WriteEvent
import com.zendeno.core.jfr2.ThreadData
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.NodeKind
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup

/**
 * The state one JFR recording read shares between the per-type handlers: the id counter, the
 * interned names, and the class and thread descriptions created on first use.
 */
class EventProcessor {
    /**
     * Ids start at 10 and are shared by classes, methods and threads, so every id is unique.
     */
    private var idCounter: Long = 10

    private val internedStrings = HashMap<String, String>()

    private val classMap = HashMap<IMCType, ClassInfo>()

    private val threadMap = HashMap<Any, ThreadData>()

    fun nextId(): Long = idCounter++

    /**
     * Returns the first instance seen for equal text, so repeated names share one object.
     */
    fun normalize(name: String): String {
        return internedStrings.getOrPut(name) { name }
    }

    fun classInfoOf(type: IMCType): ClassInfo {
        return classMap.getOrPut(type) { ClassInfo(nextId(), NodeKind.NONE, normalize(type.fullName)) }
    }

    /**
     * Threads are keyed by their Java thread id when they have one, otherwise by the object itself.
     */
    fun threadInfoOf(thread: IMCThread): ThreadData {
        return threadMap.getOrPut(thread.threadId ?: thread) { ThreadData(thread, nextId()) }
    }

    /**
     * Adds one I/O event to the sink: a read (kind 10) or a write (kind 11) of the given bytes,
     * with the times turned from nanoseconds to microseconds. A missing byte count is 0.
     */
    fun record(
        sink: List<*>,
        bytesAccessor: IMemberAccessor<*, IItem>?,
        item: IItem,
        isRead: Boolean,
        name: String,
        tree: CallTree?,
        thread: ThreadData,
        start: Long,
        duration: Long,
    ) {
        val bytes = ((bytesAccessor?.getMember(item) as IQuantity?)?.longValueIn(UnitLookup.BYTE) ?: 0L).toInt()
        @Suppress("UNCHECKED_CAST")
        (sink as MutableList<Any?>).add(
            if (isRead) BufferedEvent(name, tree, thread.id, start / 1000, duration / 1000, bytes)
            else WriteEvent(name, tree, thread.id, start / 1000, duration / 1000, bytes)
        )
    }
}
