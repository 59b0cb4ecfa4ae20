/*
 * Replays loader records as a stack of object locations. For each record that points into the
 * dump, it adds every class entry that the filter accepts to root and to each node along the
 * stack, creating nodes as needed.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.util.collection.SampleList
import com.zendeno.core.calltree.request.ClassFilter
import com.zendeno.core.io.dump.DumpReader
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.util.collection.cache.Cache

class SampleCollector(
    private val reader: DumpReader,
    private val filter: ClassFilter,
    private val classes: Cache<ClassInfo>,
    private val root: CallTreeNode2
) : TreeLoader.RecordListener {

    val samples: SampleList<ObjectLocation> = SampleList()

    override fun onRecord(
        instrumented: Boolean,
        address: Long,
        typeOffset: Short,
        selfCost: Long,
        methodId: Int,
        nodeIndex: Int,
        allocCost: Int
    ) {
        if (!instrumented) {
            samples.add(ObjectLocation(address, typeOffset))
        }
        // A nodeIndex of 0 or less skips the dump; otherwise the reader seeks to (nodeIndex - 1) *
        // 4, so index 3 starts at byte 8, where an entry count comes first.
        if (nodeIndex > 0) {
            // Widened to Long before multiplying so large indices do not overflow Int.
            reader.position = (nodeIndex - 1).toLong() * 4
            val entryCount = reader.readInt()
            val dump = reader
            val classFilter = filter
            val cache = classes
            val rootNode = root
            for (entryIndex in 0 until entryCount) {
                // Each entry is a long class id, a long value and an int count, read in that
                // order; all three are read even when the filter rejects the entry, which keeps
                // the reader aligned on the next one.
                val classId = dump.readLong()
                val sampleValue = dump.readLong()
                val count = dump.readInt()
                if (classFilter.matches(classId, cache)) {
                    // add the values to the root and to every node along the current stack
                    var node = rootNode
                    node.addValues(sampleValue, count)
                    for (location in samples) {
                        val child = node.findOrCreateChild(location, CallTreeNode2.FACTORY)
                        node = child
                        node.addValues(sampleValue, count)
                    }
                }
            }
        }
    }

    /**
     * finish is only called when the stack holds at least one location.
     */
    override fun onEnd() {
        if (!samples.isEmpty()) {
            samples.finish()
        }
    }
}
