/*
 * Holds the resources of one recording being read and the tree of event buckets built from it.
 * getRecord caches each bucket by type identifier and creates group nodes along the path the first
 * time that type is seen. applyCounts later overwrites bucket totals, matched by the same
 * identifier. close uses a volatile flag, so once it has run, later calls do nothing; it closes
 * the file handle, deletes the file and then closes the writer.
 */
package com.zendeno.core.field.accessor

import com.zendeno.core.mapping.RecordingWriter
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.util.LinkedHashMap
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo
import org.openjdk.jmc.flightrecorder.parser.ValueField

class RecordingSession : Closeable {
    @Volatile
    private var closed = false
    var writer: RecordingWriter? = null
    var file: File? = null
    var raf: RandomAccessFile? = null
    var chunks: List<ChunkInfo>? = null
    val rootGroup = GroupNode(null, "")
    private val recordsByType = LinkedHashMap<String, EventBucket>()
    val maxEvents = JfrEventReader.MaxEventsLimit.value()

    override fun close() {
        if (!closed) {
            closed = true
            raf?.close()
            deleteFile()
            writer?.close()
        }
    }

    /**
     * A known identifier returns the cached bucket and ignores ss and list, so the first path seen
     * for a type is kept. For example, ss = ["Java", "GC"] places the bucket under root, then
     * Java, then GC.
     */
    fun getRecord(
        type: IType<IItem>,
        ss: Array<String>,
        list: MutableList<ValueField>
    ): EventBucket {
        val s = type.identifier
        var entry = recordsByType[s]
        if (entry != null) return entry
        var group = rootGroup
        for (i in ss) {
            group = group.findOrCreateChild(i)
        }
        entry = group.findOrCreateRecord(type, list)
        recordsByType[s] = entry
        return entry
    }

    fun closeIfEmpty() {
        if (!closed && rootGroup.isEmpty()) {
            close()
        }
    }

    private fun deleteFile() {
        val f = file
        if (f != null && f.isFile) {
            // If delete fails while the file still exists, removal is deferred to JVM exit.
            if (!f.delete() && f.isFile) f.deleteOnExit()
        }
    }

    fun applyCounts(map: Map<String, Number>) {
        for ((key, value) in map.entries) {
            // Keys with no cached bucket are skipped, and toLong truncates fractional values.
            val bucket = recordsByType[key] ?: continue
            bucket.total = value.toLong()
        }
    }
}
