/*
 * Turns the object-count dumps of a snapshot into one JSON string. exportObjectCounts checks that
 * data exists, writes the header fields, then hands off to writeDump for one dump or writeDumps
 * for several. Both run each dump through filterClasses, which sorts entries by shallow size and,
 * when a description is given, narrows them by package through HeapDumpReport. writeDumps first
 * orders the dumps by time and may sample them. It then regroups the entries into one ClassSeries
 * per class descriptor, whose arrays are indexed by dump position.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.core.analysis.results.ObjectCountData
import com.zendeno.core.model.ClassData
import com.zendeno.core.model.ClassOrArrayKey as ClassDescriptor
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.SnapshotSession2
import com.zendeno.frontend.mcp.tools.Subsystem
import com.zendeno.frontend.mcp.tools.divideRounded
import com.zendeno.frontend.mcp.tools.writeStringIfPresent
import tools.jackson.core.JsonGenerator
import java.io.StringWriter
import kotlin.math.roundToInt

/**
 * Renders the jdk.ObjectCount series captured in a JFR snapshot.
 *
 * A single dump is emitted as a flat entry list.
 * Multiple dumps are emitted column-oriented: class names appear once, and per-metric values are
 * aligned by dump index. A class that is missing from a dump has null at that dump's index.
 * Classes are ordered by largest observed total shallow size.
 * At most MAX_DUMP_COUNT dumps are included, sampled at even index intervals, keeping the first and last.
 */
object ObjectCountExporter {

    fun exportObjectCounts(
        session: SnapshotSession2,
        view: HeapView,
        filter: String?,
        description: String,
    ): String {
        // The subsystem is activated before allObjects is read; a null result or an empty dump
        // list ends the call with IllegalStateException instead of an empty document.
        session.activate(Subsystem.HEAP_OBJECT_COUNT)
        val objectCounts = session.snapshot.allObjects ?: throw IllegalStateException("object counts are not available")
        if (objectCounts.dumps.isEmpty()) throw IllegalStateException("object counts are empty")

        // The filter argument only decides this warning, which is null when the view is CLASSES or
        // the filter is null or empty; class narrowing uses description instead.
        val warning = if (view != HeapView.CLASSES && !filter.isNullOrEmpty()) {
            "Only the ${HeapView.CLASSES} view is supported for JFR snapshots."
        } else null

        val writer = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(writer).use { gen ->
            gen.writeStartObject()
            gen.writeStringIfPresent("warning", warning)
            gen.writeStringProperty("description", "Data from the jdk.ObjectCount event.")
            if (description.isNotBlank()) gen.writeStringProperty("filter", description)

            if (objectCounts.dumps.size == 1) {
                writeDump(gen, objectCounts.dumps.first(), description, session)
            } else {
                writeDumps(gen, objectCounts.dumps, description, session)
            }
            gen.writeEndObject()
        }
        return writer.toString()
    }

    private const val TOTAL_SIZE_KEY = "totalSize"
    private const val DUMP_SECONDS_KEY = "dumpSecondsSinceStart"
    private const val CLASSES_KEY = "classes"

    fun writeDumps(
        gen: JsonGenerator,
        rawDumps: List<ObjectCountData.ObjectCountDump>,
        description: String,
        session: SnapshotSession2,
    ) {
        // Sorting by timeNanos ascending makes array index order match time order, which both the
        // sampling and the per-class arrays rely on.
        var dumps = rawDumps.sortedWith(DumpTimeComparator())
        if (dumps.size > MAX_DUMP_COUNT) {
            // The count is taken from rawDumps before sampling, so with 12 dumps and a limit of 5
            // this reports 12 and "first, last, and 3 evenly spaced".
            gen.writeNumberProperty("totalDumpCount", rawDumps.size)
            gen.writeStringProperty("selectedDumps", "first, last, and ${MAX_DUMP_COUNT - 2} evenly spaced")
            dumps = sampleEvenly(dumps, MAX_DUMP_COUNT)
        }

        gen.writeArrayPropertyStart(DUMP_SECONDS_KEY)
        // timeNanos is divided by 1,000,000 through divideRounded and negative results are clamped
        // to 0, so 3,000,000 becomes 3.
        for (dump in dumps) gen.writeNumber(divideRounded(dump.timeNanos, 1_000_000L).coerceAtLeast(0))
        gen.writeEndArray()

        // Each series gets arrays of length dumps.size. A class found only in dumps 0 and 2 of
        // three ends with counts like [n0, null, n2].
        val seriesByDescriptor = HashMap<ClassDescriptor, ClassSeries>()
        for ((index, dump) in dumps.withIndex()) {
            for (entry in filterClasses(dump, description, session)) {
                val series = seriesByDescriptor.getOrPut(entry) {
                    ClassSeries(entry.getName(null), dumps.size)
                }
                series.counts[index] = entry.instanceCount
                series.sizes[index] = entry.shallowSize
            }
        }

        gen.writeArrayPropertyStart(CLASSES_KEY)
        // HashMap order is arbitrary, so this sort alone fixes the output order. It is descending
        // by each series' largest size over all dumps.
        for (series in seriesByDescriptor.values.sortedWith(ClassSeriesSizeComparator())) {
            gen.writeStartObject()
            gen.writeStringProperty("name", series.className)
            writeCounts(gen, TOTAL_SIZE_KEY, series.sizes)
            writeCounts(gen, "count", series.counts)
            gen.writeEndObject()
        }
        gen.writeEndArray()
    }

    /**
     * A null is written for each missing dump so that every array stays aligned with
     * dumpSecondsSinceStart.
     */
    private fun writeCounts(gen: JsonGenerator, key: String, counts: Array<Long?>) {
        gen.writeArrayPropertyStart(key)
        for (count in counts) {
            if (count == null) {
                gen.writeNull()
            } else {
                gen.writeNumber(count)
            }
        }
        gen.writeEndArray()
    }

    fun writeDump(
        gen: JsonGenerator,
        dump: ObjectCountData.ObjectCountDump,
        description: String,
        session: SnapshotSession2,
    ) {
        // With a single dump the time is one number rather than an array.
        gen.writeNumberProperty(DUMP_SECONDS_KEY, divideRounded(dump.timeNanos, 1_000_000L).coerceAtLeast(0))
        gen.writeArrayPropertyStart(CLASSES_KEY)
        for (entry in filterClasses(dump, description, session)) {
            HeapDumpReport.writeClassEntry(gen, entry, TOTAL_SIZE_KEY)
        }
        gen.writeEndArray()
    }

    private fun filterClasses(
        dump: ObjectCountData.ObjectCountDump,
        description: String,
        session: ProfilerContext,
    ): List<ClassData> {
        // Entries are sorted largest shallow size first, and a blank description returns all of
        // them unfiltered.
        val classes = dump.entries.sortedWith(ShallowSizeComparator())
        if (description.isBlank()) return classes
        return HeapDumpReport.filterClassesByPackage(session.data, description, classes)
    }

    /** Picks up to [count] elements at even intervals, always keeping first and last. */
    private fun <T> sampleEvenly(list: List<T>, count: Int): List<T> {
        if (list.size <= count) return list
        // For 12 elements and count 5, step is 11/4 = 2.75, which gives indices 3, 6 and 8 besides
        // 0 and 11. The sorted set keeps the picks in time order.
        val chosen = sortedSetOf(0, list.lastIndex)
        val step = (list.lastIndex).toDouble() / (count - 1)
        for (i in 1 until count - 1) {
            chosen.add((i * step).roundToInt())
        }
        return chosen.map { list[it] }
    }

    class ClassSeries(val className: String, dumpCount: Int) {
        val counts = arrayOfNulls<Long>(dumpCount)
        val sizes = arrayOfNulls<Long>(dumpCount)

        /**
         * Missing dumps count as 0, and an array of length zero also yields 0.
         */
        val size: Long get() = sizes.maxOfOrNull { it ?: 0L } ?: 0L
    }

    private class ShallowSizeComparator : Comparator<ClassData> {
        /**
         * Arguments are swapped so that larger shallow sizes sort first.
         */
        override fun compare(a: ClassData, b: ClassData): Int = compareValues(b.shallowSize, a.shallowSize)
    }

    private class DumpTimeComparator : Comparator<ObjectCountData.ObjectCountDump> {
        override fun compare(a: ObjectCountData.ObjectCountDump, b: ObjectCountData.ObjectCountDump): Int =
            compareValues(a.timeNanos, b.timeNanos)
    }

    private class ClassSeriesSizeComparator : Comparator<ClassSeries> {
        /**
         * Arguments are swapped so that series with the largest peak size sort first.
         */
        override fun compare(a: ClassSeries, b: ClassSeries): Int = compareValues(b.size, a.size)
    }

    /**
     * The limit is read from a system property when the object is initialized and falls back to 5
     * when the property is absent or not an integer.
     */
    private val MAX_DUMP_COUNT = System.getProperty("zendeno.mcpMaximumObjectCountDumps")?.toIntOrNull() ?: 5
}
