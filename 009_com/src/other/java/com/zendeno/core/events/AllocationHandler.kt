/*
 * Turns allocation events into a call tree rooted at summary, with byte totals per class, and into
 * an array of allocation weight per time bucket. filter runs once per event type and returns a
 * callback that runs for each row. flush must come after all rows, since it hands the tree, class
 * map and totals to the loader. buildTree switches tree building on or off, and recordAll switches
 * time bucketing, independently of each other.
 */
package com.zendeno.core.events

import com.zendeno.core.gc.reader.EventValueAccessor
import com.zendeno.core.gc.reader.EventValueSetAccessor
import com.zendeno.core.heap.ClassStats
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class AllocationHandler(
    private val loader: SnapshotLoader,
    private val recordAll: Boolean,
    private val buildTree: Boolean
) : EventHandler() {
    /**
     * Keyed by allocation class; an entry is created the first time its class is seen and
     * afterwards only grows through addSize.
     */
    private val typeStats: HashMap<IMCType, ClassStats>
    private val secondCount: Int
    private val totals: LongArray
    var hasData: Boolean
    private val summary: AllocationNode

    init {
        this.hasData = false
        typeStats = HashMap()
        // Whole seconds between recording start and end, plus one so a partial last second gets a
        // slot: a span of 2,500,000,000 ns truncates to 2 and yields 3 buckets.
        secondCount = TimeUnit.NANOSECONDS.toSeconds(loader.endTime - loader.startTime).toInt() + 1
        totals = LongArray(secondCount)
        summary = AllocationNode(0L, 0.toShort())
    }

    fun getTypeStats(): HashMap<IMCType, ClassStats> {
        return typeStats
    }

    fun getSecondCount(): Int {
        return secondCount
    }

    fun getTotals(): LongArray {
        return totals
    }

    fun getSummary(): AllocationNode {
        return summary
    }

    override fun filter(s: String, list: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val valueSetAccessor = EventValueSetAccessor.create(list)
        val classAccessor = EventValueAccessor.create(JdkAttributes.ALLOCATION_CLASS, list)
        val sizeAccessor = EventValueAccessor.create(JdkAttributes.ALLOCATION_SIZE, list)
            ?: EventValueAccessor.create(JdkAttributes.SAMPLE_WEIGHT, list)
        val tlabAccessor = EventValueAccessor.create(JdkAttributes.TLAB_SIZE, list)
        // Bucketing needs a start time per row, so event types without one can only feed the tree.
        val trackTypes = recordAll && valueSetAccessor.hasStartTime()
        // Created once per event type and passed to every buildStackNode call for that type, so
        // all its rows share the same map.
        val uncompressed = IdentityHashMap<Any, Any>()
        return if (valueSetAccessor.hasStackTrace() && sizeAccessor != null) {
            { values ->
                // The TLAB size takes precedence over the allocation size
                val weight = if (tlabAccessor != null) GcUtils.readLong(tlabAccessor, values) else GcUtils.readLong(sizeAccessor, values)
                if (buildTree) {
                    val stackTrace = loader.buildStackNode(valueSetAccessor.stackTrace(values), summary, weight, 1, true, uncompressed) as AllocationNode
                    val allocationClass = if (classAccessor != null) classAccessor.read(values) as IMCType? else null
                    if (allocationClass != null) {
                        val stats = typeStats.getOrPut(allocationClass) {
                            ClassStats(loader.resolveType(allocationClass))
                        }
                        stats.addSize(weight)
                        stackTrace.addAllocation(allocationClass, weight)
                    }
                }
                if (trackTypes) {
                    hasData = true
                    val sampleTime = loader.sampleCollector.toRelativeTime(valueSetAccessor.startTime(values))
                    // sampleTime / 100 picks the bucket, so a value of 250 adds to bucket 2; the
                    // index has to stay below secondCount.
                    totals[(sampleTime / 100).toInt()] += weight
                }
            }
        } else null
    }

    override fun flush() {
        if (hasData) {
            loader.sampleCollector.addAllocationTotals(totals)
        }
        if (buildTree) {
            // The tree is prepared before the loader stores it together with the class map.
            CallTrees.prepare(summary)
            loader.storeAllocations(summary, typeStats)
        }
    }

}
