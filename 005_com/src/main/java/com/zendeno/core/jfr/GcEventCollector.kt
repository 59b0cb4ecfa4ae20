/*
 * Gathers garbage-collection data from a JFR recording by registering one handler factory per
 * event type with an EventFilterRegistry. Each factory looks at an event type's field list once,
 * resolves the accessors it needs, and returns a per-event lambda, or null when a required field
 * is missing. The lambdas write into shared mutable state: three duration counters, GcEvent
 * records keyed by GC id, flag values and captured numeric fields. registerEventHandlers must run
 * before events are read, and buildSnapshot afterwards packages the accumulated state into a
 * GcUpdateData.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.jfr.EventNames
import com.zendeno.agent.jfr.MapCopier
import com.zendeno.agent.jfr.flags.FlagValue
import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.snapshot.GcUpdateData
import com.zendeno.core.util.collections.counter.SampleCounter
import com.zendeno.core.util.collections.counter.SampleCounterImpl
import com.zendeno.core.util.collections.store.IntKeyedStore
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * All state lives in plain collections that the handler lambdas write to directly, with no locking
 * of their own.
 */
class GcEventCollector {
    /**
     * Holds durations of jdk.GCPhasePause events, one sample per event.
     */
    private val pauseTimes = SampleCounterImpl()
    private val youngGcTimes = SampleCounterImpl()
    private val oldGcTimes = SampleCounterImpl()
    /**
     * One GcEvent per GC id, created on first sight by resolveGcEvent and shared by the
     * GarbageCollection, heap, metaspace, phase-level and reference-statistics handlers, so the
     * data those event types carry for one GC ends up in the same record.
     */
    private val gcEvents = IntKeyedStore<GcEvent>()
    /**
     * Keyed by flag name; a later event for the same flag replaces the value but keeps the entry's
     * original insertion position.
     */
    private val flagValues = LinkedHashMap<String, FlagValue>()
    /**
     * Keyed by event prefix plus field identifier; the last event seen for a key wins.
     */
    private val fieldValues = LinkedHashMap<String, Any>()

    /**
     * Only registers handlers; nothing is recorded until the registry feeds events to the lambdas
     * the factories return.
     */
    fun registerEventHandlers(registry: EventFilterRegistry, reader: SnapshotReader) {
        registerGcEventFields(registry)
        registerFlagEvents(registry)
        registerGarbageCollection(registry, reader)
        registerMetaspaceSummary(registry)
        registerGcHeapSummary(registry)
        // The level argument matches the numeric suffix of the event name, so phases from Level1
        // to Level4 reach GcPhaseLevelAction with 1 to 4.
        registerGcPhaseLevel(registry, "jdk.GCPhasePauseLevel1", 1)
        registerGcPhaseLevel(registry, "jdk.GCPhasePauseLevel2", 2)
        registerGcPhaseLevel(registry, "jdk.GCPhasePauseLevel3", 3)
        registerGcPhaseLevel(registry, "jdk.GCPhasePauseLevel4", 4)
        registerReferenceStatistics(registry)
        // These three feed the counters directly rather than any GcEvent, since they are read
        // without a GC id.
        registerPauseEvent(registry, pauseTimes, "jdk.GCPhasePause")
        registerPauseEvent(registry, youngGcTimes, "jdk.YoungGarbageCollection")
        registerPauseEvent(registry, oldGcTimes, "jdk.OldGarbageCollection")
    }

    private fun registerPauseEvent(
        registry: EventFilterRegistry,
        counter: SampleCounter,
        eventName: String
    ) {
        registry.register(eventName, PauseEventHandler(counter))
    }

    /**
     * One handler class serves all three counters; only the counter it adds to differs.
     */
    private class PauseEventHandler(
        private val counter: SampleCounter
    ) : Collector() {
        override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
            val times = EventTimes.factory.createTimes(fields)
            // Without an end time no duration can be computed, so the event type gets no handler.
            if (!times.hasEndTime()) return null
            // Adds one sample per event: the duration that times computes from the event's values.
            return { values ->
                counter.add(times.getDurationNanos(values))
            }
        }
    }

    private fun registerReferenceStatistics(registry: EventFilterRegistry) {
        registry.register("jdk.GCReferenceStatistics",  object : Collector() {
            override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_ID, fields)
                val typeAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.REFERENCE_STATISTICS_TYPE, fields)
                val countAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.REFERENCE_STATISTICS_COUNT, fields)
                // All three fields are required; if any is absent the whole event type is skipped.
                if (gcIdAccessor == null || typeAccessor == null || countAccessor == null) {
                    return null
                }
                // The enclosing collector is passed so the action can reach the shared state.
                return ReferenceStatisticsAction(this@GcEventCollector, gcIdAccessor, typeAccessor, countAccessor)
            }
        })
    }

    private fun registerGcPhaseLevel(
        registry: EventFilterRegistry,
        eventName: String,
        level: Int
    ) {
        registry.register(eventName, object : Collector() {
            override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_ID, fields)
                val phaseNameAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_PHASE_NAME, fields)
                val gcTiming = EventTimes.factory.createTimes(fields)
                // Phase events also need an end time, since their timing is handed on to
                // GcPhaseLevelAction.
                if (gcIdAccessor == null || phaseNameAccessor == null || !gcTiming.hasEndTime()) {
                    return null
                }
                return GcPhaseLevelAction(this@GcEventCollector, gcIdAccessor, phaseNameAccessor, gcTiming, level)
            }
        })
    }

    private fun registerGcHeapSummary(registry: EventFilterRegistry) {
        registry.register("jdk.GCHeapSummary", object : Collector() {
            override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_ID, fields)
                val gcWhenAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_WHEN, fields)
                val heapUsedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.HEAP_USED, fields)
                val heapCommittedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_HEAPSPACE_COMMITTED, fields)
                val heapReservedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_HEAPSPACE_RESERVED, fields)

                // Any missing field disables the handler for this event type, not just that field.
                if (gcIdAccessor == null
                    || gcWhenAccessor == null
                    || heapUsedAccessor == null
                    || heapCommittedAccessor == null
                    || heapReservedAccessor == null
                ) {
                    return null
                }

                // Events without a GC id are dropped; the when field is converted with
                // EventNames.toBoolean before being recorded with the three heap sizes.
                return { values ->
                    val gcEvent = resolveGcEvent(values, gcIdAccessor)
                    if (gcEvent != null) {
                        gcEvent.record(
                            EventNames.toBoolean(gcWhenAccessor.get(values)),
                            QuantityReader.readLong(heapUsedAccessor, values),
                            QuantityReader.readLong(heapCommittedAccessor, values),
                            QuantityReader.readLong(heapReservedAccessor, values)
                        )
                    }
                }
            }
        })
    }

    private fun registerMetaspaceSummary(registry: EventFilterRegistry) {
        registry.register("jdk.MetaspaceSummary", object : Collector() {
            override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcIdAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_ID, fields)
                val gcWhenAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_WHEN, fields)
                val metaSpaceCommittedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_METASPACE_COMMITTED, fields)
                val metaSpaceUsedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_METASPACE_USED, fields)
                val metaSpaceReservedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_METASPACE_RESERVED, fields)
                val dataSpaceCommittedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_DATASPACE_COMMITTED, fields)
                val dataSpaceUsedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_DATASPACE_USED, fields)
                val dataSpaceReservedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_DATASPACE_RESERVED, fields)
                val classSpaceCommittedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_CLASSSPACE_COMMITTED, fields)
                val classSpaceUsedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_CLASSSPACE_USED, fields)
                val classSpaceReservedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_CLASSSPACE_RESERVED, fields)

                // All eleven accessors are required together; a recording lacking even one of them
                // contributes no metaspace data.
                if (gcIdAccessor == null
                    || gcWhenAccessor == null
                    || metaSpaceCommittedAccessor == null
                    || metaSpaceUsedAccessor == null
                    || metaSpaceReservedAccessor == null
                    || dataSpaceCommittedAccessor == null
                    || dataSpaceUsedAccessor == null
                    || dataSpaceReservedAccessor == null
                    || classSpaceCommittedAccessor == null
                    || classSpaceUsedAccessor == null
                    || classSpaceReservedAccessor == null) {
                    return null
                }

                return MetaspaceSummaryAction(
                    this@GcEventCollector,
                    gcIdAccessor,
                    gcWhenAccessor,
                    metaSpaceCommittedAccessor,
                    metaSpaceUsedAccessor,
                    metaSpaceReservedAccessor,
                    dataSpaceCommittedAccessor,
                    dataSpaceUsedAccessor,
                    dataSpaceReservedAccessor,
                    classSpaceCommittedAccessor,
                    classSpaceUsedAccessor,
                    classSpaceReservedAccessor
                )
            }
        })
    }

    private fun registerGarbageCollection(registry: EventFilterRegistry, reader: SnapshotReader) {
        registry.register("jdk.GarbageCollection", object : Collector() {
            override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val gcTiming = EventTimes.factory.createTimes(fields)
                val gcIdAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_ID, fields)
                val sumOfPausesAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_SUM_OF_PAUSES, fields)
                val longestPauseAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_LONGEST_PAUSE, fields)
                val gcName = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_NAME, fields)
                val gcCause = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_CAUSE, fields)

                // Both times are required: the start for the relative timestamp and the end for
                // the duration.
                if (gcIdAccessor == null
                    || !gcTiming.hasStartTime()
                    || !gcTiming.hasEndTime()
                    || sumOfPausesAccessor == null
                    || longestPauseAccessor == null
                    || gcName == null
                    || gcCause == null) {
                    return null
                }

                return { values ->
                    val gcEvent = resolveGcEvent(values, gcIdAccessor)
                    if (gcEvent != null) {
                        // toRelativeTime is given 0L as its third argument, and its result is
                        // integer-divided by 1000, so 2,500,999 becomes 2,500.
                        val time = reader.toRelativeTime(gcTiming, values, 0L) / 1000
                        val duration = gcTiming.getDurationNanos(values)
                        // Missing pause quantities become 0 nanoseconds and missing name or cause
                        // become empty strings, so one absent value does not drop the event.
                        val sumOfPauses = sumOfPausesAccessor.get(values)?.longValueIn(UnitLookup.NANOSECOND) ?: 0L
                        val longestPause = longestPauseAccessor.get(values)?.longValueIn(UnitLookup.NANOSECOND) ?: 0L
                        val name = gcName.get(values) ?: ""
                        val cause = gcCause.get(values) ?: ""

                        gcEvent.record(time, duration, sumOfPauses, longestPause, name, cause)
                    }
                }
            }
        })
    }

    /**
     * Gets or creates the GcEvent for the id in the event; returns null only when the id field is
     * null.
     */
    private fun resolveGcEvent(
        values: Array<Any?>,
        gcIdAccessor: TypedFieldAccessor<IQuantity>
    ): GcEvent? {
        return gcIdAccessor.get(values)?.let { quantity ->
            val gcId = quantity.numberValue().toInt()
            // Storing the new record means later event types carrying the same id update this same
            // instance.
            gcEvents[gcId] ?: GcEvent(gcId).also { gcEvents[gcId] = it }
        }
    }

    private fun registerGcEventFields(registry: EventFilterRegistry) {
        // Every event name in FIELD_CAPTURE_EVENTS shares the single collector below.
        val gcEventFields = EventNames.FIELD_CAPTURE_EVENTS.toList()
        registry.registerAll(gcEventFields, object: Collector() {
            // Never returns null: this handler needs no particular field, so it applies to any
            // shape of these events.
            override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                return { values ->
                    fields.forEachIndexed { i, field ->
                        if (field.identifier != JfrAttributes.START_TIME.identifier) {
                            // Null values and quantities are handled by toNumber; non-quantity
                            // values are stored as they are.
                            val value = toNumber(values[i])
                            if (value != null) {
                                // The key joins EventNames.prefixFor(eventName) with the field
                                // identifier, so the same field identifier under different event
                                // names is stored under separate keys as far as their prefixes
                                // differ.
                                fieldValues[EventNames.prefixFor(eventName) + field.identifier] = value
                            }
                        }
                    }
                }
            }
        })
    }

    private fun registerFlagEvents(registry: EventFilterRegistry) {
        registry.registerAll(EventNames.FLAG_EVENTS.toList(), object : Collector() {
            override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                // Only event names in FLAG_EVENTS get a handler.
                if (!EventNames.FLAG_EVENTS.contains(eventName)) return null

                val nameAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.FLAG_NAME, fields)
                val originAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.FLAG_ORIGIN, fields)
                // The value column is located by its identifier and read by index, then passed
                // through toNumber whatever its type.
                val valueAccessor = fields.indexOfFirst { it.identifier == "value" }

                // A missing value column gives -1 here, which disables the handler just as a
                // missing accessor does.
                if (nameAccessor == null || originAccessor == null || valueAccessor == -1) return null

                return { values ->
                    val name = nameAccessor.get(values)
                    val value = toNumber(values[valueAccessor])
                    val origin = originAccessor.get(values)
                    // An event is stored only when name, value and origin are all present.
                    if (name != null && value != null && origin != null) {
                        flagValues[name] = FlagValue(value, origin)
                    }
                }
            }
        })
    }

    // === helpers ===
    private fun toNumber(value: Any?): Any? {
        // Converts a quantity to its content type's default unit, for example 2 KiB of memory into
        // 2048 bytes, falling back to the raw number when no default unit is known; null stays
        // null and other values pass through unchanged.
        if (value == null) return null
        if (value is IQuantity) {
            val contentType = value.unit?.contentType
            val defaultUnit = contentType?.defaultUnit
            return if (defaultUnit != null) {
                value.numberValueIn(defaultUnit)
            } else {
                value.numberValue()
            }
        }
        return value
    }

    /**
     * Only GcEvents whose isValid check passes are included; flagValues is copied through
     * MapCopier while the fieldValues map itself is handed over, so later writes by handlers
     * appear in it.
     */
    fun buildSnapshot(): GcUpdateData {
        return GcUpdateData(
            gcEvents.values().filter { it.isValid() },
            MapCopier.copy(flagValues),
            fieldValues,
            pauseTimes.snapshot(), youngGcTimes.snapshot(), oldGcTimes.snapshot(),
            false
        )
    }
}
