/*
 * Turns a heap snapshot into a JSON string that summarizes its threads. buildThreadDump writes the
 * time and optional summary, then runs the THREAD_DUMP command. It passes the first ThreadDump it
 * gets to writeThreadSummary. That method counts the states of non-virtual threads and writes the
 * virtual thread count. It also looks for a thread whose top frame is the OutOfMemoryError
 * constructor and writes that thread's identity and readable stack trace. Several steps cast
 * profiler to NameResolver, so profiler must implement it or a ClassCastException is thrown.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.api.platform.util.SignatureParser
import com.zendeno.core.base.CommandType
import com.zendeno.core.profile.ThreadSource as NameResolver
import com.zendeno.core.data.ThreadDumpResponse as ThreadDumpResult
import com.zendeno.core.data.source.PlatformSource
import com.zendeno.core.data.snapshot.ProfileSnapshot as ProfilerBase
import com.zendeno.core.data.requests.ThreadDumpRequest
import com.zendeno.core.heap2.ThreadRecord as VirtualThreadInfo
import com.zendeno.core.snapshot2.Snapshot
import com.zendeno.core.heap2.ThreadDump
import com.zendeno.core.heap2.ThreadDump2 as ThreadEntry
import com.zendeno.core.heap2.ThreadStatus2 as ThreadStateInfo
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.writeNonZeroInt
import com.zendeno.frontend.mcp.tools.writeNonZeroLong
import com.zendeno.frontend.mcp.tools.writeTime
import tools.jackson.core.JsonGenerator
import java.io.StringWriter

/**
 * Builds a JSON object with the thread states of the first thread dump in a heap dump
 * and, if present, the stack trace of the thread that threw an OutOfMemoryError.
 */
object ThreadDumpJson {

    fun buildThreadDump(
        analyzer: Snapshot,
        profiler: ProfilerBase,
        extra: HeapDumpInfo?
    ): String {
        val stringWriter = StringWriter()
        // use closes the generator before toString below, so all buffered output has reached the
        // writer.
        ProfilerMcpServer.jsonMapper.createGenerator(stringWriter).use { gen ->
            gen.writeStartObject()
            gen.writeTime(profiler)
            extra?.writeSummary(gen)

            // A result of any other type becomes null, and the object then holds only the time and
            // summary fields.
            val threadDumpResult = analyzer.execute(CommandType.THREAD_DUMP, ThreadDumpRequest(false, false)) as? ThreadDumpResult
            // Entries that are not ThreadDump are skipped, and any later dumps are ignored.
            val threadDump = threadDumpResult?.threadDumps.orEmpty().filterIsInstance<ThreadDump>().firstOrNull()
            if (threadDump != null) {
                writeThreadSummary(gen, profiler, threadDump, analyzer)
            }
            gen.writeEndObject()
        }
        return stringWriter.toString()
    }

    private fun writeThreadSummary(
        gen: JsonGenerator,
        profiler: ProfilerBase,
        threadDump: ThreadDump,
        analyzer: Snapshot
    ) {
        val threads = threadDump.threads
        // Only a platform source knows the number of virtual threads.
        val platformSource = profiler as? PlatformSource
        // Falls back to 0 for any other source, which also drops the Platform infix below.
        val virtualThreads = platformSource?.virtualThreads ?: 0L

        var runnableThreads = 0
        var blockedThreads = 0
        var waitingThreads = 0
        var unknownThreads = 0
        // Virtual threads are left out of the state counts, so their statuses never reach these
        // counters.
        for (thread in threads.filterNot { isVirtualThread(profiler, it) }) {
            when (thread.status) {
                ThreadStateInfo.RUNNABLE -> runnableThreads++
                ThreadStateInfo.BLOCKED -> blockedThreads++
                ThreadStateInfo.WAITING -> waitingThreads++
                else -> unknownThreads++
            }
        }

        // The state counts exclude virtual threads, so they are named as platform counts when virtual threads exist.
        val platformSpecifier = if (virtualThreads > 0) "Platform" else ""

        // Example: with virtualThreads 3 the key is runnablePlatformThreads, and with 0 it is
        // runnableThreads.
        gen.writeNonZeroInt("runnable${platformSpecifier}Threads", runnableThreads)
        gen.writeNonZeroInt("blocked${platformSpecifier}Threads", blockedThreads)
        gen.writeNonZeroInt("waiting${platformSpecifier}Threads", waitingThreads)
        gen.writeNonZeroInt("unknownState${platformSpecifier}Threads", unknownThreads)
        gen.writeNonZeroLong("virtualThreads", virtualThreads)

        // Threads with no frames, or whose top method cannot be resolved, never match; only the
        // first match is used.
        val oomThread = threads.firstOrNull { thread ->
            val stackTrace = thread.frames
            if (stackTrace.isNullOrEmpty()) {
                false
            } else {
                val mc = analyzer.classRegistry.findMethodDesc(stackTrace.first().methodId)
                mc != null && mc.classRef?.className == OutOfMemoryError::class.java.name &&
                    mc.methodName == "<init>"
            }
        }
        if (oomThread != null) {
            gen.writeObjectPropertyStart("outOfMemoryErrorInfo")
            // A virtual thread is reported only by its type, with no id or name.
            if (isVirtualThread(profiler, oomThread)) {
                gen.writeStringProperty("threadType", "virtual_thread")
            } else if (oomThread.threadId > 0) {
                gen.writeNumberProperty("threadId", oomThread.threadId)
                val threadInfo = (profiler as NameResolver).getThread(oomThread.threadId)
                val threadName = threadInfo?.threadName
                if (!threadName.isNullOrEmpty()) {
                    gen.writeStringProperty("threadName", threadName)
                }
            }
            gen.writeArrayPropertyStart("stackTrace")
            // Frames whose class or method name cannot be resolved are dropped, so the array can
            // be shorter than frames.
            for (stackFrame in oomThread.frames) {
                val methodInfo = analyzer.classRegistry.findMethodDesc(stackFrame.methodId)
                val className = methodInfo?.classRef?.className
                val name = methodInfo?.methodName
                if (!className.isNullOrEmpty() && !name.isNullOrEmpty()) {
                    val methodNameBuilder = StringBuilder()
                    methodNameBuilder.append(className).append(".").append(name)
                    // methodInfo is not null here, because a non-empty className could only come
                    // from it.
                    val signature = methodInfo!!.methodSignature
                    if (!signature.isNullOrEmpty()) {
                        methodNameBuilder.append(SignatureParser.getVerboseArguments(signature))
                    } else {
                        methodNameBuilder.append("()")
                    }
                    if (stackFrame.lineNumber > 0) {
                        methodNameBuilder.append(":").append(stackFrame.lineNumber)
                    }
                    gen.writeString(methodNameBuilder.toString())
                }
            }
            // Closes the stackTrace array and then the outOfMemoryErrorInfo object, in the order
            // they were opened.
            gen.writeEndArray()
            gen.writeEndObject()
        }
    }

    private fun isVirtualThread(profiler: ProfilerBase, thread: ThreadEntry): Boolean {
        // Returns false when the resolved description is not a VirtualThreadInfo or its isVirtual
        // is null.
        return (thread.resolveThreadDesc(profiler as NameResolver) as? VirtualThreadInfo)?.isVirtual ?: false
    }
}
