/*
 * Turns a loaded snapshot into a JSON summary string, choosing a writer by the snapshot's dump
 * format. Each writer opens a Jackson generator over a StringWriter, writes a single object and
 * returns the buffered text once the generator has been closed. The ZendeNo and JFR writers share
 * writeCommonFields for the command line, VM version, VM type and GC info. The HPROF case is
 * handed to ThreadDumpJson, and the PHD case writes only the heap summary and the VM version.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.config.SnapshotFormat
import com.zendeno.core.data.snapshot.JfrRecording
import com.zendeno.core.data.snapshot.PhdSnapshot
import com.zendeno.core.data.snapshot.ProfileSnapshot
import com.zendeno.core.jfr.JfrMetadata
import com.zendeno.core.snapshot2.Snapshot
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.heapdump.HeapDumpInfo
import com.zendeno.frontend.mcp.heapdump.ThreadDumpJson
import java.io.StringWriter
import tools.jackson.core.JsonGenerator

object SnapshotInfoSerializer {

    private const val VM_VERSION_KEY: String = "vmVersion"

    /**
     * The when has no else branch, so it must cover every SnapshotFormat, and a new format needs a
     * branch here. A PHD snapshot without a heap dump yields null.
     */
    fun serialize(snapshot: ProfileSnapshot, analyzer: Snapshot, heapDump: HeapDumpInfo?): String? {
        return when (snapshot.dumpFormat) {
            SnapshotFormat.ZENDENO -> serializeZendeNoSnapshot(snapshot, analyzer, heapDump)
            SnapshotFormat.JFR -> serializeJfrRecording(snapshot, analyzer)
            SnapshotFormat.HPROF -> ThreadDumpJson.buildThreadDump(analyzer, snapshot, heapDump)
            SnapshotFormat.PHD -> serializeHeapDump(snapshot, heapDump)
        }
    }

    /**
     * vmVersionKey lets each caller choose the property name. A javaCommand that is null or empty
     * is left out, and any snapshot that is not OpenJ9 is reported as "hotspot".
     */
    private fun writeCommonFields(gen: JsonGenerator, snapshot: ProfileSnapshot, analyzer: Snapshot, vmVersionKey: String, vmVersion: String?) {
        val javaCommand = analyzer.javaCommand
        if (!javaCommand.isNullOrEmpty()) {
            gen.writeStringProperty("javaCommand", javaCommand)
        }
        gen.writeStringIfPresent(vmVersionKey, vmVersion)
        gen.writeStringProperty("vmType", if (snapshot.isOpenJ9) "openj9" else "hotspot")
        GcInfoWriter.writeGcInfo(gen, analyzer)
    }

    private fun serializeZendeNoSnapshot(snapshot: ProfileSnapshot, analyzer: Snapshot, heapDump: HeapDumpInfo?): String {
        val buffer = StringWriter()
        // use closes the generator, which flushes its output into buffer before toString reads it.
        ProfilerMcpServer.jsonMapper.createGenerator(buffer).use { gen ->
            gen.writeStartObject()
            gen.writeTime(snapshot)
            // ZendeNo snapshots report the version under "javaVersion", while the other formats
            // use "vmVersion".
            writeCommonFields(gen, snapshot, analyzer, "javaVersion", snapshot.javaVersion)
            // The heap summary is nested under a "heapDump" object only when a heap dump was
            // loaded.
            if (heapDump != null) {
                gen.writeObjectPropertyStart("heapDump")
                heapDump.writeSummary(gen)
                gen.writeEndObject()
            }
            gen.writeEndObject()
        }
        return buffer.toString()
    }

    private fun serializeJfrRecording(snapshot: ProfileSnapshot, analyzer: Snapshot): String {
        val buffer = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(buffer).use { gen ->
            gen.writeStartObject()
            // The cast throws ClassCastException if a snapshot in JFR format is not a
            // JfrRecording.
            val jfr: JfrRecording = snapshot as JfrRecording
            // Seconds are converted to milliseconds. A start of zero or less is treated as unknown
            // and is left out.
            val startEpochMillis = jfr.startEpochSeconds * 1000
            if (startEpochMillis > 0) {
                gen.writeStringProperty("recordingStart", formatEpochMillis(startEpochMillis))
            }
            // The duration is converted from microseconds to whole seconds by divideRounded, and a
            // result of 0 is not written.
            val durationSeconds = divideRounded(jfr.durationMicros, 1_000_000L)
            if (durationSeconds > 0) {
                gen.writeNumberProperty("recordingDurationSeconds", durationSeconds)
            }
            val jfrMetadata: JfrMetadata? = jfr.metadata
            // The value is null when the recording has no metadata or no java.vm.version property.
            val vmVersion = jfrMetadata?.properties?.getProperty("java.vm.version")
            writeCommonFields(gen, snapshot, analyzer, VM_VERSION_KEY, vmVersion)
            gen.writeEndObject()
        }
        return buffer.toString()
    }

    private fun serializeHeapDump(snapshot: ProfileSnapshot, heapDump: HeapDumpInfo?): String? {
        // Without a heap dump a PHD snapshot has nothing to summarise, so no JSON is produced.
        if (heapDump == null) return null
        val buffer = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(buffer).use { gen ->
            gen.writeStartObject()
            heapDump.writeSummary(gen)
            // The as? cast gives null for any snapshot that is not a PhdSnapshot, so the version
            // is passed only for PHD data.
            gen.writeStringIfPresent(VM_VERSION_KEY, (snapshot as? PhdSnapshot)?.vmVersion)
            gen.writeEndObject()
        }
        return buffer.toString()
    }
}
