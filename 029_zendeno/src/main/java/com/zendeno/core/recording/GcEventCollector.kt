/*
 * Collects garbage-collection data from a JFR recording by registering per-event-type handlers
 * with a HandlerRegistry, then packs what they gathered into a GCUpdateData. Each handler's
 * createCallback inspects an event type's fields once and returns either null, which skips that
 * type, or a lambda that receives each event's value array. Events that carry a GC id are merged
 * into one GcRecord per id in recordsById. Generic and flag events fill two insertion-ordered
 * maps, and three event types add pause durations to long sets. registerHandlers must run before
 * events are read, and buildSnapshot reads all of this shared state.
 */
package com.zendeno.core.recording

import it.unimi.dsi.fastutil.longs.LongOpenHashSet as HistogramSink
import it.unimi.dsi.fastutil.longs.LongSet
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import com.zendeno.agent.jfr.EventNames
import com.zendeno.agent.gc.messages.FlagValue
import com.zendeno.agent.gc.records.PhasePause as PhaseTime
import com.zendeno.core.data.GCUpdateData
import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * Callbacks write to the fields below and buildSnapshot reads them; no shown code clears them, so
 * each snapshot includes everything seen since registration.
 */
class GcEventCollector {
    /**
     * Keyed by event prefix plus field identifier; a later event with the same key overwrites the
     * value but keeps the key's first insertion position.
     */
    private val eventValues = LinkedHashMap<String, Any>()
    /**
     * Keyed by flag name; the last event seen for a flag decides both its value and its origin.
     */
    private val flagValues = LinkedHashMap<String, FlagValue>()
    /**
     * Durations in nanoseconds; as a hash set it stores equal durations only once, and toLongArray
     * returns them in no guaranteed order.
     */
    private val gcPhasePauseTimes = HistogramSink()
    private val youngGcTimes = HistogramSink()
    private val oldGcTimes = HistogramSink()
    /**
     * Filled piecewise by several event types; whichever event for a GC id arrives first creates
     * the record, and later events for that id update the same object.
     */
    private val recordsById = Int2ObjectOpenHashMap<GcRecord>()

    fun registerHandlers(registry: HandlerRegistry, reader: JfrSnapshotReader) {
        registerGenericEvents(registry)
        registerFlags(registry)
        registerGarbageCollection(registry, reader)
        registerMetaspaceSummary(registry)
        registerGcHeapSummary(registry)
        // The four levels use the same handler shape and differ only in the level number stored
        // with each phase time.
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel1", 1)
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel2", 2)
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel3", 3)
        registerPauseLevel(registry, "jdk.GCPhasePauseLevel4", 4)
        registerReferenceStatistics(registry)
        // These three types only feed duration sets; unlike the level events, jdk.GCPhasePause is
        // not attached to any GcRecord.
        registerSink(registry, gcPhasePauseTimes, "jdk.GCPhasePause")
        registerSink(registry, youngGcTimes, "jdk.YoungGarbageCollection")
        registerSink(registry, oldGcTimes, "jdk.OldGarbageCollection")
    }

    /**
     * Incomplete records are left out of this result but stay in recordsById, so a later call can
     * include them once their remaining events have arrived.
     */
    fun buildSnapshot(): GCUpdateData {
        val completedRecords = recordsById.values.asSequence()
            .filter { it.isComplete }
            .toList()
        return GCUpdateData(
            completedRecords,
            flagValues,
            eventValues,
            gcPhasePauseTimes.toLongArray(),
            youngGcTimes.toLongArray(),
            oldGcTimes.toLongArray(),
            false
        )
    }

    /**
     * Returns null when the event has no GC id value, and every caller then drops the event. For
     * example, a heap summary with id 7 creates GcRecord(7), and a later GarbageCollection event
     * with id 7 fills that same record.
     */
    private fun getOrCreateRecord(values: Array<Any?>, field: EventValueAccessor<IQuantity>): GcRecord? {
        val quantity = field.getValue(values) ?: return null
        // The id is truncated to Int to key the Int2ObjectOpenHashMap, so ids that differ only above 32 bits
        // share one record.
        val id = quantity.numberValue().toInt()
        var record = recordsById.get(id)
        if (record == null) {
            record = GcRecord(id)
            recordsById.put(id, record)
        }
        return record
    }

    private fun registerGenericEvents(registry: HandlerRegistry) {
        registry.register(EventNames.EVENT_NAMES_TO_HANDLE.toList(), object : VoidValue() {
            override fun createCallback(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                // Stores every field except the start time, keyed by the event's prefix and the field identifier
                return { values ->
                    fields.indices.forEach { i ->
                        val field = fields[i]
                        if (field.identifier == JfrAttributes.START_TIME.identifier) return@forEach
                        // Null values, and values that normalizeValue turns into null, are
                        // skipped, so any earlier value under the same key remains.
                        val value = normalizeValue(values[i]) ?: return@forEach
                        eventValues[EventNames.prefixOf(eventName) + field.identifier] = value
                    }
                }
            }
        })
    }

    private fun registerFlags(registry: HandlerRegistry) {
        registry.register(EventNames.FLAG_EVENTS.toList(), object : VoidValue() {
            override fun createCallback(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                // A null result skips the event type: this happens for names outside FLAG_EVENTS,
                // and also when the name, origin or "value" field is missing.
                if (eventName !in EventNames.FLAG_EVENTS) return null
                val name = EventValueAccessor.fromAttribute(JdkAttributes.FLAG_NAME, fields)
                val origin = EventValueAccessor.fromAttribute(JdkAttributes.FLAG_ORIGIN, fields)
                // The value column is read by index rather than through a typed accessor, so
                // whatever type it holds passes through normalizeValue.
                val valueIndex = fields.indexOfFirst { it.identifier == "value" }
                if (name == null || origin == null || valueIndex == -1) return null
                return { values ->
                    val flagName = name.getValue(values)
                    val flagValue = normalizeValue(values[valueIndex])
                    val flagOrigin = origin.getValue(values)
                    // A flag event that lacks any of the three parts is dropped rather than stored
                    // in part.
                    if (flagName != null && flagValue != null && flagOrigin != null) {
                        flagValues[flagName] = FlagValue(flagValue, flagOrigin)
                    }
                }
            }
        })
    }

    /**
     * A quantity becomes a plain number in the default unit of its content type; for example, 2 in
     * a unit 1000 times larger than that default yields 2000. Without a unit or content type, the
     * raw number is returned. Other values pass through unchanged.
     */
    private fun normalizeValue(value: Any?): Any? {
        if (value == null) return null
        if (value is IQuantity) {
            val type = value.unit?.contentType?.defaultUnit
            return if (type != null) value.numberValueIn(type) else value.numberValue()
        }
        return value
    }

    private fun registerGarbageCollection(registry: HandlerRegistry, reader: JfrSnapshotReader) {
        registry.register("jdk.GarbageCollection", object : VoidValue() {
            override fun createCallback(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val time = JfrEventTiming.fromFields(fields)
                val gcId = EventValueAccessor.fromAttribute(JdkAttributes.GC_ID, fields)
                val sumOfPauses = EventValueAccessor.fromAttribute(JdkAttributes.GC_SUM_OF_PAUSES, fields)
                val longestPause = EventValueAccessor.fromAttribute(JdkAttributes.GC_LONGEST_PAUSE, fields)
                val name = EventValueAccessor.fromAttribute(JdkAttributes.GC_NAME, fields)
                val cause = EventValueAccessor.fromAttribute(JdkAttributes.GC_CAUSE, fields)
                // Both timestamps and all five attributes must exist for the event type, or no
                // callback is installed.
                if (gcId == null || !time.hasStartTime() || !time.hasEndTime() ||
                    sumOfPauses == null || longestPause == null || name == null || cause == null) return null
                return callback@{ values ->
                    val record = getOrCreateRecord(values, gcId) ?: return@callback
                    // Falls back to 0 when the reader supplies no start value; the integer
                    // division truncates, so 2_500_999 becomes 2500.
                    val startTime = reader.relativeStartTime(time, values, 0L) / 1000
                    val duration = time.getDurationNanos(values)
                    // Missing pause values become 0, and a missing name or cause becomes an empty
                    // string, so the record is still updated.
                    val sumOfPausesValue = sumOfPauses.getValue(values)
                        ?.longValueIn(UnitLookup.NANOSECOND) ?: 0L
                    val longestPauseValue = longestPause.getValue(values)
                        ?.longValueIn(UnitLookup.NANOSECOND) ?: 0L
                    val nameValue = name.getValue(values) ?: ""
                    val causeValue = cause.getValue(values) ?: ""
                    record.recordGarbageCollection(startTime, duration, sumOfPausesValue, longestPauseValue, nameValue, causeValue)
                }
            }
        })
    }

    /**
     * Per event, the when value is reduced to a boolean by EventNames.isAfterGc. Sizes are then
     * passed in the order used, committed, reserved, whereas setMetaspaceSummary takes committed
     * first.
     */
    private fun registerGcHeapSummary(registry: HandlerRegistry) {
        registry.register("jdk.GCHeapSummary", object : VoidValue() {
            override fun createCallback(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcId = EventValueAccessor.fromAttribute(JdkAttributes.GC_ID, fields)
                val whenGc = EventValueAccessor.fromAttribute(JdkAttributes.GC_WHEN, fields)
                val heapUsed = EventValueAccessor.fromAttribute(JdkAttributes.HEAP_USED, fields)
                val heapCommitted = EventValueAccessor.fromAttribute(JdkAttributes.GC_HEAPSPACE_COMMITTED, fields)
                val heapReserved = EventValueAccessor.fromAttribute(JdkAttributes.GC_HEAPSPACE_RESERVED, fields)
                if (gcId == null || whenGc == null || heapUsed == null ||
                    heapCommitted == null || heapReserved == null) return null
                return callback@{ values ->
                    val record = getOrCreateRecord(values, gcId) ?: return@callback
                    record.setHeapSummary(
                        EventNames.isAfterGc(whenGc.getValue(values)),
                        heapUsed.longValue(values),
                        heapCommitted.longValue(values),
                        heapReserved.longValue(values)
                    )
                }
            }
        })
    }

    private fun registerMetaspaceSummary(registry: HandlerRegistry) {
        registry.register("jdk.MetaspaceSummary", object : VoidValue() {
            override fun createCallback(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcId = EventValueAccessor.fromAttribute(JdkAttributes.GC_ID, fields)
                val whenGc = EventValueAccessor.fromAttribute(JdkAttributes.GC_WHEN, fields)
                val metaCommitted = EventValueAccessor.fromAttribute(JdkAttributes.GC_METASPACE_COMMITTED, fields)
                val metaUsed = EventValueAccessor.fromAttribute(JdkAttributes.GC_METASPACE_USED, fields)
                val metaReserved = EventValueAccessor.fromAttribute(JdkAttributes.GC_METASPACE_RESERVED, fields)
                val dataCommitted = EventValueAccessor.fromAttribute(JdkAttributes.GC_DATASPACE_COMMITTED, fields)
                val dataUsed = EventValueAccessor.fromAttribute(JdkAttributes.GC_DATASPACE_USED, fields)
                val dataReserved = EventValueAccessor.fromAttribute(JdkAttributes.GC_DATASPACE_RESERVED, fields)
                val classCommitted = EventValueAccessor.fromAttribute(JdkAttributes.GC_CLASSSPACE_COMMITTED, fields)
                val classUsed = EventValueAccessor.fromAttribute(JdkAttributes.GC_CLASSSPACE_USED, fields)
                val classReserved = EventValueAccessor.fromAttribute(JdkAttributes.GC_CLASSSPACE_RESERVED, fields)
                // If any of the eleven accessors is missing from the event type, no callback is
                // installed.
                if (gcId == null || whenGc == null ||
                    metaCommitted == null || metaUsed == null || metaReserved == null ||
                    dataCommitted == null || dataUsed == null || dataReserved == null ||
                    classCommitted == null || classUsed == null || classReserved == null) return null
                return callback@{ values ->
                    val record = getOrCreateRecord(values, gcId) ?: return@callback
                    record.setMetaspaceSummary(
                        EventNames.isAfterGc(whenGc.getValue(values)),
                        metaCommitted.longValue(values),
                        metaUsed.longValue(values),
                        metaReserved.longValue(values),
                        dataCommitted.longValue(values),
                        dataUsed.longValue(values),
                        dataReserved.longValue(values),
                        classCommitted.longValue(values),
                        classUsed.longValue(values),
                        classReserved.longValue(values)
                    )
                }
            }
        })
    }

    /**
     * Only an end time is required here. The stored level comes from the registration call, and
     * the phase time carries record.id, the Int-truncated GC id.
     */
    private fun registerPauseLevel(registry: HandlerRegistry, eventName: String, level: Int) {
        registry.register(eventName, object : VoidValue() {
            override fun createCallback(fieldEventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcId = EventValueAccessor.fromAttribute(JdkAttributes.GC_ID, fields)
                val phaseName = EventValueAccessor.fromAttribute(JdkAttributes.GC_PHASE_NAME, fields)
                val time = JfrEventTiming.fromFields(fields)
                if (gcId == null || phaseName == null || !time.hasEndTime()) return null
                return callback@{ values ->
                    val record = getOrCreateRecord(values, gcId) ?: return@callback
                    // A missing phase name is stored as an empty string, not skipped.
                    val name = phaseName.getValue(values) ?: ""
                    val duration = time.getDurationNanos(values)
                    record.addPhaseTime(PhaseTime(record.id, level, name, duration))
                }
            }
        })
    }

    /**
     * A missing reference type becomes an empty string and a missing count becomes 0. The count is
     * read with longValue, without any unit conversion.
     */
    private fun registerReferenceStatistics(registry: HandlerRegistry) {
        registry.register("jdk.GCReferenceStatistics", object : VoidValue() {
            override fun createCallback(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcId = EventValueAccessor.fromAttribute(JdkAttributes.GC_ID, fields)
                val refType = EventValueAccessor.fromAttribute(JdkAttributes.REFERENCE_STATISTICS_TYPE, fields)
                val count = EventValueAccessor.fromAttribute(JdkAttributes.REFERENCE_STATISTICS_COUNT, fields)
                if (gcId == null || refType == null || count == null) return null
                return callback@{ values ->
                    val record = getOrCreateRecord(values, gcId) ?: return@callback
                    record.addReferenceStatistic(
                        refType.getValue(values) ?: "",
                        count.getValue(values)?.longValue() ?: 0L
                    )
                }
            }
        })
    }

    private fun registerSink(registry: HandlerRegistry, sink: LongSet, eventName: String) {
        registry.register(eventName, PauseDurationHandler(sink))
    }

    /**
     * Event types without an end time are skipped. Each event adds its duration in nanoseconds to
     * the set passed in, which is shared with buildSnapshot.
     */
    private class PauseDurationHandler(private val sink: LongSet) : VoidValue() {
        override fun createCallback(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
            val timing = JfrEventTiming.fromFields(fields)
            if (!timing.hasEndTime()) return null
            return { values -> sink.add(timing.getDurationNanos(values)) }
        }
    }
}
