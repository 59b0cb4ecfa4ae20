/*
 * Writes garbage collection data from a snapshot into a JSON generator. writeGcInfo fetches the GC
 * record through the snapshot's GC_DATA command. When any samples or configuration exist, it opens
 * a gcInfo object and fills it with event statistics and configuration values. Those values are
 * read from a flat map keyed by event type and attribute identifier. writeGcConfig reports whether
 * it wrote a maximum heap size, so that writeGcInfo can fall back to the snapshot's own maxHeap
 * for the ZENDENO format. Sizes are written in MiB, and durations are converted from nanoseconds.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.base.CommandType
import com.zendeno.core.config.SnapshotFormat
import com.zendeno.core.data.records.GcData
import com.zendeno.core.stats.Histogram
import com.zendeno.core.snapshot2.Snapshot
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import tools.jackson.core.JsonGenerator
import java.math.BigDecimal

internal object GcInfoWriter {
    private const val HEAP_MAX_MIB = "heapMaxMiB"

    fun writeGcInfo(generator: JsonGenerator, analyzer: Snapshot) {
        // A snapshot without a GC record writes no GC information.
        val gc = analyzer.execute(CommandType.GC_DATA, null) as? GcData ?: return
        // Set only when writeGcConfig emitted heapMaxMiB, which keeps the fallback below from
        // writing the property a second time.
        var maxWrittenInConfig = false
        if (gc.pauseSamples.isNotEmpty()
            || gc.youngSamples.isNotEmpty()
            || gc.oldSamples.isNotEmpty()
            || gc.config.isNotEmpty()
        ) {
            generator.writeObjectPropertyStart("gcInfo")
            writeGcEvents(generator, gc)
            // The configuration is written after the events, inside the same gcInfo object.
            maxWrittenInConfig = writeGcConfig(generator, gc)
            generator.writeEndObject()
        }
        // Fall back to the maximum heap size of the snapshot if the GC configuration did not provide one
        if (!maxWrittenInConfig && analyzer.config.format == SnapshotFormat.ZENDENO) {
            // Example: a maxHeap of 536870912 gives 512 MiB; the integer division drops any
            // remainder below one MiB before rounding.
            val maxHeap: Long = analyzer.maxHeap
            if (maxHeap > 0) {
                // Written at the generator's current object level, beside gcInfo rather than
                // inside it.
                generator.writeNumberProperty(
                    HEAP_MAX_MIB,
                    (maxHeap / 1024 / 1024).toRoundedDecimal()
                )
            }
        }
    }

    fun writeGcEvents(generator: JsonGenerator, gc: GcData) {
        val pauses = Histogram.Single()
        val young = Histogram.Single()
        val old = Histogram.Single()
        // The histograms are filled by assigning the sample lists directly.
        pauses.samples = gc.pauseSamples
        young.samples = gc.youngSamples
        old.samples = gc.oldSamples
        val combinedCollections = Histogram.Combined(young, old)
        // gcSubsystemRecording and the statistics appear only when pauses or collections have
        // samples.
        if (pauses.count > 0 || combinedCollections.count > 0) {
            generator.writeDurationProperty("gcSubsystemRecording", gc.subsystemRecording)
            writeCollectionStats(generator, "pauseEvents", pauses)
            writeCollectionStats(
                generator,
                "collections",
                combinedCollections
            ) { g ->
                if (young.count > 0 && old.count > 0) {
                    writeCollectionStats(g, "young", young)
                    writeCollectionStats(g, "old", old)
                }
            }
        }
    }

    fun writeCollectionStats(
        generator: JsonGenerator,
        name: String,
        stats: Histogram,
        writeChildren: ((JsonGenerator) -> Unit)? = null
    ) {
        // Empty histograms write nothing, so callers need no count check of their own. Example: a
        // maximumNanos of 1500000 gives a maximumMicros of 1500, and a sumNanos of 2500000000
        // gives a sumMillis of 2500.
        if (stats.count > 0) {
            generator.writeObjectPropertyStart(name)
            generator.writeNumberProperty("count", stats.count)
            generator.writeNumberProperty("averageMicros", stats.averageNanos / 1000)
            generator.writeNumberProperty("maximumMicros", stats.maximumNanos / 1000)
            generator.writeNumberProperty("sumMillis", stats.sumNanos / 1000 / 1000)
            // Children are written inside this object, before it is closed.
            writeChildren?.invoke(generator)
            generator.writeEndObject()
        }
    }

    private fun writeGcConfig(generator: JsonGenerator, gc: GcData): Boolean {
        var maxHeapWritten = false
        if (gc.config.isNotEmpty()) {
            generator.writeObjectPropertyStart("config")
            generator.writeStringIfPresent(
                "youngCollector",
                readStringAttribute(gc.config, "jdk.GCConfiguration", JdkAttributes.YOUNG_COLLECTOR)
            )
            generator.writeStringIfPresent(
                "oldCollector",
                readStringAttribute(gc.config, "jdk.GCConfiguration", JdkAttributes.OLD_COLLECTOR)
            )
            generator.writeDecimalIfPresent(
                "heapInitialMiB",
                readHeapMiB(gc.config, "jdk.GCHeapConfiguration", JdkAttributes.INITIAL_SIZE)
            )
            generator.writeDecimalIfPresent(
                "heapMinMiB",
                readHeapMiB(gc.config, "jdk.GCHeapConfiguration", JdkAttributes.HEAP_MIN_SIZE)
            )
            val maxHeap = readHeapMiB(gc.config, "jdk.GCHeapConfiguration", JdkAttributes.HEAP_MAX_SIZE)
            // A missing, unparsable or non-positive maximum is not written, which leaves the
            // fallback in writeGcInfo free to run.
            if (maxHeap != null && maxHeap.toDouble() > 0) {
                generator.writeNumberProperty(HEAP_MAX_MIB, maxHeap)
                maxHeapWritten = true
            }
            generator.writeEndObject()
        }
        return maxHeapWritten
    }

    private fun attributeKey(accessorKey: String, attribute: IAttribute<*>): String {
        // The configuration map is keyed as the event type, a slash, then the attribute
        // identifier.
        return accessorKey + "/" + attribute.identifier
    }

    private fun readStringAttribute(
        values: Map<String, Any>,
        accessorKey: String,
        attribute: IAttribute<*>
    ): String? {
        val value: Any? = values[attributeKey(accessorKey, attribute)]
        // Any stored value is rendered through toString; an absent key gives null.
        return value?.toString()
    }

    /**
     * Parses the stored value's string form and divides it twice by 1024; text that is not a
     * number gives null. Example: a stored 268435456 becomes 256 MiB.
     */
    private fun readHeapMiB(
        values: Map<String, Any>,
        accessorKey: String,
        attribute: IAttribute<*>
    ): BigDecimal? = readStringAttribute(values, accessorKey, attribute)
        ?.toDoubleOrNull()
        ?.let { (it / 1024 / 1024).toRoundedDecimal() }
}
