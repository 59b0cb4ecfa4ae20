/*
 * Converts the text of a JFR thread-dump event into a ThreadStack appended to the shared
 * lock-group data. ThreadDumpParser splits the text into threads; each thread gets a ThreadRecord,
 * each frame is resolved through the owner's getOrCreateMethodRef with the shared method and class
 * maps, and the state string is mapped to a ThreadStatus2.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.mapping.RecordingWriter
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.ThreadDump
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.model.ThreadStack
import com.zendeno.core.model.ThreadStatus2
import com.zendeno.core.snapshot.LockGroupData

internal class ThreadDumpCollector(
    private val owner: SnapshotReader,
    private val eventTimes: EventTimes,
    private val textAccessor: TypedFieldAccessor<String>,
    private val threadRecords: HashMap<Long, ThreadRecord>,
    private val lockGroupData: LockGroupData,
    private val recordingWriter: RecordingWriter,
    private val methodRefs: HashMap<DumpedFrame, MethodDescriptor2>,
    private val methodRefsByName: HashMap<Pair<Long, String>, MethodDescriptor2>,
    private val classInfos: HashMap<String, ClassInfo>,
) : (Array<Any?>) -> Unit {
    override fun invoke(fields: Array<Any?>) = collect(fields)

    /** Parses a JFR thread-dump event and records it into [LockGroupData.lockGroups]. */
    fun collect(fields: Array<Any?>) {
        val timeMs = owner.toRelativeTime(eventTimes, fields, 0L) / 1000
        val raw = textAccessor.get(fields) ?: return
        val parsed = ThreadDumpParser.parse(raw)
        // A missing text field or a dump with no threads adds nothing, not even an empty stack.
        if (parsed.isEmpty()) return
        val dumps = ArrayList<ThreadDump>()
        for (entry in parsed) {
            // Threads without a Java id get a fresh record every time and are never cached; others
            // reuse or create one entry in threadRecords keyed by id.
            val rec = when {
                entry.javaThreadId == null -> ThreadRecord(owner.baseTime, entry.name, "")
                else -> threadRecords[entry.javaThreadId]
                    ?: ThreadRecord(owner.baseTime, entry.name, "").also { threadRecords[entry.javaThreadId] = it }
            }
            val frames = ArrayList<ObjectLocation>()
            for (dumped in entry.frames) {
                val desc = owner.getOrCreateMethodRef(
                    recordingWriter, methodRefs, methodRefsByName, classInfos, dumped
                )
                // Line numbers are narrowed to Short, so values above 32767 wrap.
                frames.add(ObjectLocation(desc.id, dumped.lineNumber.toShort()))
            }
            val state = entry.state
            // Order matters: a state containing both WAIT and BLOCK is WAITING; TIMED_WAITING maps
            // to WAITING, BLOCKED to BLOCKED, anything else to RUNNABLE.
            val status = when {
                state.contains("WAIT") || state.contains("SLEEP") -> ThreadStatus2.WAITING
                state.contains("BLOCK") -> ThreadStatus2.BLOCKED
                else -> ThreadStatus2.RUNNABLE
            }
            dumps.add(ThreadDump(rec, status, frames))
        }
        lockGroupData.lockGroups.add(ThreadStack(timeMs, dumps))
    }
}
