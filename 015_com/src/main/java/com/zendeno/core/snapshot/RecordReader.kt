/*
 * Reads one record as a long, a short, a long and three ints, in that order, hands them to the
 * listener with the end flag, then advances progress.
 */
package com.zendeno.core.snapshot

import com.zendeno.core.storage.progress.RecordProgress
import java.io.DataInputStream

internal class RecordReader(
    private val stream: DataInputStream,
    private val progress: RecordProgress,
    private val listener: SnapshotReader.RecordListener
) : (Boolean) -> Unit {

    override fun invoke(isEnd: Boolean) {
        val flags = stream.readLong()
        val id = stream.readShort()
        val time = stream.readLong()
        val count1 = stream.readInt()
        val count2 = stream.readInt()
        val count3 = stream.readInt()

        listener.onRecord(
            isEnd = isEnd,
            id = flags,
            lineNumber = id,
            time = time,
            flags = count1,
            count = count2,
            length = count3
        )
        // Progress moves by the third int, the value the listener receives as length.
        progress.advance(count3)
    }
}
