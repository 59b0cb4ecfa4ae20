/*
 * Merges JFR garbage-collection events into one record per GC id, and also gathers JVM flag
 * values, raw field values from pause-phase events, and three pause counters. Call register first.
 * Each bind resolves field accessors once for an event's field layout and returns a per-event
 * lambda, or null instead of a handler when a required field is absent. All per-GC lambdas share
 * gcRecords through gcRecordFor, which creates a record the first time an id appears, so events
 * for one GC may arrive in any order. buildReport runs afterwards and packages the records that
 * are complete with the converted flags, the value map and counter snapshots.
 */
package com.zendeno.core.events

import com.zendeno.agent.jfr.FlagConverter
import com.zendeno.agent.jfr.GcEventNames
import com.zendeno.agent.jfr.model.FlagInfo
import com.zendeno.agent.jfr.model.PauseRecord
import com.zendeno.core.gc.reader.EventValueAccessor
import com.zendeno.core.gc.reader.EventValueSetAccessor
import com.zendeno.core.source.report.GcReport
import com.zendeno.core.util.collections.counters.Counter
import com.zendeno.core.util.collections.counters.IntCounter
import com.zendeno.core.util.collections.maps.IntKeyedMap
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * 把 jdk.GC* 等 JFR 事件按 GC id 归并到每次 GC 的记录中，并收集 JVM 标志和事件字段值。
 */
class GcEventCollector {

    /**
     * One GcRecord per GC id, created lazily by gcRecordFor and filled by the heap, metaspace,
     * pause-level, reference and collection handlers.
     */
    private val gcRecords = IntKeyedMap<GcRecord>()
    /**
     * Keys join an event prefix with a field identifier. LinkedHashMap keeps first-insertion
     * order, while a repeated key takes the latest value.
     */
    private val values = LinkedHashMap<String, Any?>()
    /**
     * Keyed by flag name. A later flag event with the same name replaces the earlier FlagInfo, and
     * only non-null entries are ever stored.
     */
    private val flags = LinkedHashMap<String, FlagInfo?>()

    /**
     * Each of the three counters is handed to a PauseEventHandler for one event name and
     * snapshotted in buildReport.
     */
    private val pausePhases = IntCounter()
    private val youngCollections = IntCounter()
    private val oldCollections = IntCounter()

    /**
     * <p>在 EventRegistry 中为各事件注册处理器。</p>
     */
    fun register(registry: EventRegistry, loader: SnapshotLoader) {
        registerEventValues(registry)
        registerFlags(registry)
        registerGarbageCollection(registry, loader)
        registerMetaspaceSummary(registry)
        registerHeapSummary(registry)
        // The four pause levels share one handler shape. They differ only in the level number
        // stored in each PauseRecord.
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel1", 1)
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel2", 2)
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel3", 3)
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel4", 4)
        registerReferenceStatistics(registry)
        // These handlers update counters only and do not touch gcRecords.
        registerPauseHandler(registry, pausePhases, "jdk.GCPhasePause")
        registerPauseHandler(registry, youngCollections, "jdk.YoungGarbageCollection")
        registerPauseHandler(registry, oldCollections, "jdk.OldGarbageCollection")
    }

    private fun registerPauseHandler(registry: EventRegistry, counter: Counter, eventName: String) {
        registry.addCollector(eventName, PauseEventHandler(counter))
    }

    private fun registerReferenceStatistics(registry: EventRegistry) {
        // Adds one named reference count per event to the GC's record.
        registry.addCollector("jdk.GCReferenceStatistics", object : AbstractNullCollector() {
            override fun bind(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = EventValueAccessor.create(JdkAttributes.GC_ID, fields)
                val typeAccessor = EventValueAccessor.create(JdkAttributes.REFERENCE_STATISTICS_TYPE, fields)
                val countAccessor = EventValueAccessor.create(JdkAttributes.REFERENCE_STATISTICS_COUNT, fields)
                // Missing any of the three fields yields no handler, so reference statistics are
                // ignored for that field layout.
                if (gcIdAccessor == null || typeAccessor == null || countAccessor == null) {
                    return null
                }
                return { values ->
                    val record = gcRecordFor(values, gcIdAccessor)
                    if (record != null) {
                        // A missing type becomes an empty string and a missing count becomes 0, so
                        // an entry is still added as long as the GC id is present.
                        val typeName = typeAccessor.read(values) ?: ""
                        val countValue = countAccessor.read(values)?.longValue() ?: 0L
                        record.addReference(typeName, countValue)
                    }
                }
            }
        })
    }

    private fun registerPauseLevel(registry: EventRegistry, eventName: String, level: Int) {
        registry.addCollector(eventName, object : AbstractNullCollector() {
            override fun bind(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = EventValueAccessor.create(JdkAttributes.GC_ID, fields)
                val nameAccessor = EventValueAccessor.create(JdkAttributes.GC_PHASE_NAME, fields)
                val eventValues = EventValueSetAccessor.create(fields)
                // A duration is required because every PauseRecord carries one read from the
                // event's own time fields.
                if (gcIdAccessor == null || nameAccessor == null || !eventValues.hasDuration()) {
                    return null
                }
                return { values ->
                    val record = gcRecordFor(values, gcIdAccessor)
                    if (record != null) {
                        val name = nameAccessor.read(values) ?: ""
                        val duration = eventValues.readTime(values)
                        // The PauseRecord takes its id from the record, which equals the event's
                        // GC id after the toInt conversion in gcRecordFor.
                        record.addPause(PauseRecord(record.gcId, level, name, duration))
                    }
                }
            }
        })
    }

    private fun registerHeapSummary(registry: EventRegistry) {
        // Heap usage before or after a GC, stored on that GC's record.
        registry.addCollector("jdk.GCHeapSummary", object : AbstractNullCollector() {
            override fun bind(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = EventValueAccessor.create(JdkAttributes.GC_ID, fields)
                val whenAccessor = EventValueAccessor.create(JdkAttributes.GC_WHEN, fields)
                val usedAccessor = EventValueAccessor.create(JdkAttributes.HEAP_USED, fields)
                val committedAccessor = EventValueAccessor.create(JdkAttributes.GC_HEAPSPACE_COMMITTED, fields)
                val reservedAccessor = EventValueAccessor.create(JdkAttributes.GC_HEAPSPACE_RESERVED, fields)
                if (gcIdAccessor == null || whenAccessor == null || usedAccessor == null ||
                    committedAccessor == null || reservedAccessor == null) {
                    return null
                }
                return { values ->
                    val record = gcRecordFor(values, gcIdAccessor)
                    if (record != null) {
                        // The when field picks the slot, so one GC normally receives two calls:
                        // one for before and one for after.
                        val afterGc = GcEventNames.isTrue(whenAccessor.read(values))
                        val used = GcUtils.readValue(usedAccessor, values)
                        val committed = GcUtils.readValue(committedAccessor, values)
                        val reserved = GcUtils.readValue(reservedAccessor, values)
                        record.setHeapSummary(afterGc, used, committed, reserved)
                    }
                }
            }
        })
    }

    /**
     * Same before/after scheme as the heap summary, but for three areas: metaspace, data space and
     * class space. Each area has committed, used and reserved sizes.
     */
    private fun registerMetaspaceSummary(registry: EventRegistry) {
        registry.addCollector("jdk.MetaspaceSummary", object : AbstractNullCollector() {
            override fun bind(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = EventValueAccessor.create(JdkAttributes.GC_ID, fields)
                val whenAccessor = EventValueAccessor.create(JdkAttributes.GC_WHEN, fields)
                val metaCommittedAccessor = EventValueAccessor.create(JdkAttributes.GC_METASPACE_COMMITTED, fields)
                val metaUsedAccessor = EventValueAccessor.create(JdkAttributes.GC_METASPACE_USED, fields)
                val metaReservedAccessor = EventValueAccessor.create(JdkAttributes.GC_METASPACE_RESERVED, fields)
                val dataCommittedAccessor = EventValueAccessor.create(JdkAttributes.GC_DATASPACE_COMMITTED, fields)
                val dataUsedAccessor = EventValueAccessor.create(JdkAttributes.GC_DATASPACE_USED, fields)
                val dataReservedAccessor = EventValueAccessor.create(JdkAttributes.GC_DATASPACE_RESERVED, fields)
                val classCommittedAccessor = EventValueAccessor.create(JdkAttributes.GC_CLASSSPACE_COMMITTED, fields)
                val classUsedAccessor = EventValueAccessor.create(JdkAttributes.GC_CLASSSPACE_USED, fields)
                val classReservedAccessor = EventValueAccessor.create(JdkAttributes.GC_CLASSSPACE_RESERVED, fields)
                // All eleven accessors must exist, otherwise no handler is returned and metaspace
                // summaries are dropped entirely.
                if (gcIdAccessor == null || whenAccessor == null || metaCommittedAccessor == null ||
                    metaUsedAccessor == null || metaReservedAccessor == null ||
                    dataCommittedAccessor == null || dataUsedAccessor == null ||
                    dataReservedAccessor == null || classCommittedAccessor == null ||
                    classUsedAccessor == null || classReservedAccessor == null) {
                    return null
                }
                return { values ->
                    val record = gcRecordFor(values, gcIdAccessor)
                    if (record != null) {
                        val afterGc = GcEventNames.isTrue(whenAccessor.read(values))
                        val metaCommitted = GcUtils.readValue(metaCommittedAccessor, values)
                        val metaUsed = GcUtils.readValue(metaUsedAccessor, values)
                        val metaReserved = GcUtils.readValue(metaReservedAccessor, values)
                        val dataCommitted = GcUtils.readValue(dataCommittedAccessor, values)
                        val dataUsed = GcUtils.readValue(dataUsedAccessor, values)
                        val dataReserved = GcUtils.readValue(dataReservedAccessor, values)
                        val classCommitted = GcUtils.readValue(classCommittedAccessor, values)
                        val classUsed = GcUtils.readValue(classUsedAccessor, values)
                        val classReserved = GcUtils.readValue(classReservedAccessor, values)
                        // Argument order differs from the heap summary: committed comes before
                        // used here.
                        record.setMetaspaceSummary(afterGc, metaCommitted, metaUsed, metaReserved,
                            dataCommitted, dataUsed, dataReserved, classCommitted, classUsed, classReserved)
                    }
                }
            }
        })
    }

    private fun registerGarbageCollection(registry: EventRegistry, loader: SnapshotLoader) {
        // This is the only handler that sets the collection's timing, name and cause on a record.
        registry.addCollector("jdk.GarbageCollection", object : AbstractNullCollector() {
            override fun bind(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val eventValues = EventValueSetAccessor.create(fields)
                val gcIdAccessor = EventValueAccessor.create(JdkAttributes.GC_ID, fields)
                val sumPausesAccessor = EventValueAccessor.create(JdkAttributes.GC_SUM_OF_PAUSES, fields)
                val longestPauseAccessor = EventValueAccessor.create(JdkAttributes.GC_LONGEST_PAUSE, fields)
                val nameAccessor = EventValueAccessor.create(JdkAttributes.GC_NAME, fields)
                val causeAccessor = EventValueAccessor.create(JdkAttributes.GC_CAUSE, fields)
                // Start time and duration are both required in addition to the five named fields.
                if (gcIdAccessor == null || !eventValues.hasTimeValue() || !eventValues.hasDuration() ||
                    sumPausesAccessor == null || longestPauseAccessor == null ||
                    nameAccessor == null || causeAccessor == null) {
                    return null
                }
                return { values ->
                    val record = gcRecordFor(values, gcIdAccessor)
                    if (record != null) {
                        // The loader's event time is scaled down by 1000 with integer truncation,
                        // so for example 1,234,567 becomes 1,234.
                        val eventTime = loader.getEventTime(eventValues, values, 0L) / 1000
                        val duration = eventValues.readTime(values)
                        // Both pause totals are converted to nanoseconds, and an absent value
                        // counts as 0.
                        val sumOfPauses = sumPausesAccessor.read(values)?.longValueIn(UnitLookup.NANOSECOND) ?: 0L
                        val longestPause = longestPauseAccessor.read(values)?.longValueIn(UnitLookup.NANOSECOND) ?: 0L
                        val name = nameAccessor.read(values) ?: ""
                        val cause = causeAccessor.read(values) ?: ""
                        record.setCollection(eventTime, duration, sumOfPauses, longestPause, name, cause)
                    }
                }
            }
        })
    }

    /**
     * Returns null when the event carries no GC id, and every caller then skips the event.
     * Otherwise the id is converted with toInt. For example, id 7 seen first in a heap summary
     * creates GcRecord(7), and later events for GC 7 reuse that same object.
     */
    private fun gcRecordFor(values: Array<Any?>, gcIdAccessor: EventValueAccessor<IQuantity>): GcRecord? {
        val gcIdQuantity = gcIdAccessor.read(values) ?: return null
        val gcId = gcIdQuantity.numberValue().toInt()
        var record = gcRecords.get(gcId)
        if (record == null) {
            record = GcRecord(gcId)
            gcRecords.put(gcId, record)
        }
        return record
    }

    private fun registerEventValues(registry: EventRegistry) {
        // Every field of every pause-phase event is copied into values, not only the known
        // attributes.
        val names = GcEventNames.PAUSE_PHASE_EVENTS
        registry.addCollectors(names.toList(), object : AbstractNullCollector() {
            // Unlike the other binds, this one never returns null, so every event in the list gets
            // a handler whatever its fields are.
            override fun bind(eventName: String, fields: List<ValueField>): (Array<Any?>) -> Unit {
                return { values ->
                    for (i in fields.indices) {
                        val field = fields[i]
                        // Start time is skipped, so only event-specific fields end up in the map.
                        if (field.getIdentifier() == JfrAttributes.START_TIME.getIdentifier()) {
                            continue
                        }
                        val normalized = normalizeValue(values[i])
                        if (normalized != null) {
                            // The prefix from GcEventNames.prefixOf is joined to the field
                            // identifier, so fields from different events stay apart wherever
                            // their prefixes differ.
                            val key = GcEventNames.prefixOf(eventName) + field.getIdentifier()
                            // The qualified this is needed because the lambda parameter is also
                            // named values and shadows the map field.
                            this@GcEventCollector.values[key] = normalized
                        }
                    }
                }
            }
        })
    }

    private fun registerFlags(registry: EventRegistry) {
        val flagNames = GcEventNames.FLAG_EVENTS
        registry.addCollectors(flagNames.toList(), object : AbstractNullCollector() {
            override fun bind(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                // Only names in FLAG_EVENTS get a handler.
                if (!GcEventNames.FLAG_EVENTS.contains(eventName)) {
                    return null
                }
                val nameAccessor = EventValueAccessor.create(JdkAttributes.FLAG_NAME, fields)
                val originAccessor = EventValueAccessor.create(JdkAttributes.FLAG_ORIGIN, fields)
                // The value field is found by its raw identifier rather than through a typed
                // accessor. Its index is fixed per field layout and reused for every event.
                val valueIndex = fields.indexOfFirst { it.getIdentifier() == "value" }
                if (nameAccessor == null || originAccessor == null || valueIndex == -1) {
                    return null
                }
                return { values ->
                    val name = nameAccessor.read(values)
                    val value = normalizeValue(values[valueIndex])
                    val origin = originAccessor.read(values)
                    // A flag is recorded only when name, normalized value and origin are all
                    // present.
                    if (name != null && value != null && origin != null) {
                        flags[name] = FlagInfo(value, origin)
                    }
                }
            }
        })
    }

    /**
     * Null stays null. A quantity becomes a plain number expressed in its content type's default
     * unit, or the number as stored when no default unit is found. Any other value passes through
     * unchanged.
     */
    private fun normalizeValue(value: Any?): Any? {
        if (value == null) {
            return null
        }
        if (value is IQuantity) {
            val unit = value.getUnit()?.getContentType()?.getDefaultUnit()
            if (unit != null) {
                return value.numberValueIn(unit)
            }
            return value.numberValue()
        }
        return value
    }

    /**
     * <p>把收集到的数据组装成 GcReport，只包含完整的 GC 记录。</p>
     */
    fun buildReport(): GcReport {
        val records = ArrayList<GcRecord>()
        // Records that are not complete, for example those built only from summary events, are
        // left out of the report.
        for (record in gcRecords.valuesList()) {
            if (record.isComplete()) {
                records.add(record)
            }
        }
        val flagValues = FlagConverter.convert(flags)
        // Counters are snapshotted at this moment. The final argument is always false here.
        return GcReport(records, flagValues, values, pausePhases.snapshot(),
            youngCollections.snapshot(), oldCollections.snapshot(), false)
    }
}
