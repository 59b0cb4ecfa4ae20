package com.zendeno.core.event

import com.zendeno.core.mapping.RecordingWriter as JfrSink
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * Holds the open resources of one recording and indexes its event collections by type identifier
 * under a tree of folder groups.
 */
class JfrRecording : Closeable {

    val root = TreeGroup(null, "")

    var file: File? = null
    var channel: JfrSink? = null
    var randomAccessFile: RandomAccessFile? = null
    var chunks: List<ChunkInfo>? = null

    private val collections = LinkedHashMap<String, EventCollectionImpl>()
    val capacity = Integer.parseInt(System.getProperty("zendeno.jfrInitialItems", "10000"))

    @Volatile
    private var closed = false

    /**
     * Idempotent: the closed flag is set before releasing anything, so a second call does nothing.
     * The file is deleted only after the random access handle is closed.
     */
    override fun close() {
        if (!closed) {
            closed = true
            randomAccessFile?.close()
            deleteFile()
            channel?.close()
        }
    }

    /**
     * Returns the cached collection for the type identifier; folders and fields are only used the
     * first time a type is seen.
     */
    fun getCollection(
        t: IType<IItem>,
        folders: Array<String>,
        fields: List<ValueField>
    ): EventCollectionImpl {
        val identifier = t.identifier
        val col = collections[identifier]
        if (col != null) return col

        var group = root
        for (folderName in folders) {
            group = group.getOrAddGroup(folderName)
        }

        val c = group.getOrAddCollection(t, fields)
        collections[identifier] = c
        return c
    }

    /**
     * The recording is closed once its tree holds no groups and no collections.
     */
    fun closeIfComplete() {
        if (!closed && root.isEmpty()) {
            close()
        }
    }

    private fun deleteFile() {
        val f = file ?: return
        // If deletion fails while the file still exists, deletion is deferred to JVM exit.
        if (f.isFile && !f.delete()) {
            if (f.isFile()) {
                f.deleteOnExit()
            }
        }
    }

    /**
     * The event types of the recording, grouped by their category folders.
     */
    fun eventTree(): TreeGroup = root

    /**
     * Start of the earliest chunk in epoch nanoseconds; 0 before the chunks are known.
     */
    fun startTime(): Long = chunks?.minOfOrNull { it.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS) } ?: 0L

    /**
     * End of the latest chunk in epoch nanoseconds; 0 before the chunks are known.
     */
    fun endTime(): Long = chunks?.maxOfOrNull { it.chunkRange.end.longValueIn(UnitLookup.EPOCH_NS) } ?: 0L

    /**
     * The collection of every event type, in the order the types were first read.
     */
    fun eventTypes(): Collection<EventCollectionImpl> = collections.values

    /**
     * Identifiers with no collection are ignored; each count is truncated to a long.
     */
    fun updateCounts(map: Map<String, Number>) {
        for ((identifier, count) in map) {
            collections[identifier]?.count = count.toLong()
        }
    }
}
