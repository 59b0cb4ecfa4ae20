/*
 * Holds a heap dump's totals together with an optional package filter and writes them as JSON in
 * two shapes. `writeSummary` adds fields to whatever object the generator is already inside and
 * converts the size to MiB. `writeTo` opens its own named object with the raw byte size and the
 * filter. `fromDumpInfo` copies the three counts from `HeapDumpStatistics`.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.core.model.heap.HeapDumpStatistics
import com.zendeno.frontend.mcp.tools.toRoundedDecimal
import com.zendeno.frontend.mcp.tools.writeStringIfPresent
import tools.jackson.core.JsonGenerator

data class HeapDumpInfo(
    val filter: String?,
    val totalSizeBytes: Long,
    val objectCount: Long,
    val classesWithInstances: Long
) {
    fun writeSummary(generator: JsonGenerator) {
        // The value is divided by 1024 twice before rounding. For example, 3,145,728 bytes gives
        // 3.0 MiB.
        generator.writeNumberProperty(
            "totalSizeMiB",
            (totalSizeBytes.toDouble() / 1024 / 1024).toRoundedDecimal()
        )
        generator.writeNumberProperty(OBJECT_COUNT_KEY, objectCount)
        generator.writeNumberProperty(CLASSES_WITH_INSTANCES_KEY, classesWithInstances)
    }

    /**
     * The caller must have an object open, because this writes a named property, starts a nested
     * object and closes only that nested object.
     */
    fun writeTo(gen: JsonGenerator, objectName: String) {
        gen.writeObjectPropertyStart(objectName)
        gen.writeStringIfPresent(FILTER_KEY, filter)
        gen.writeNumberProperty("totalSizeBytes", totalSizeBytes)
        gen.writeNumberProperty(OBJECT_COUNT_KEY, objectCount)
        gen.writeNumberProperty(CLASSES_WITH_INSTANCES_KEY, classesWithInstances)
        gen.writeEndObject()
    }

    companion object {
        const val FILTER_KEY: String = "filter"

        private const val OBJECT_COUNT_KEY = "objectCount"
        private const val CLASSES_WITH_INSTANCES_KEY = "classesWithInstances"

        fun fromDumpInfo(dumpInfo: HeapDumpStatistics, filter: String? = null): HeapDumpInfo {
            return HeapDumpInfo(
                filter,
                dumpInfo.getTotalSizeBytes(),
                dumpInfo.getObjectCount(),
                dumpInfo.getClassesWithInstances()
            )
        }
    }
}
