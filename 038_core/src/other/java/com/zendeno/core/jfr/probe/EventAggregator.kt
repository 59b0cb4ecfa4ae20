/*
 * Turns the recorded events of one probe type into the results the views request. isSampled yields
 * the event list, getTimestamp yields per-second telemetry, and buildEventResult and
 * buildPayloadResult both start from a payload call tree built by buildCallTree. That tree is
 * cached together with the id filter it was built for. Subclasses shape the output through
 * startTime, payloads, countEvent, acceptsEvent and describeEvent. The one-shot flags emitted and
 * dataBuilt make the event list and the telemetry appear only in the first result of each kind.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.util.collections.primitive.IntList
import com.zendeno.core.calltree.PayloadFilters
import com.zendeno.core.calltree.CallTreeFilter
import com.zendeno.core.calltree.async.PayloadNodeImpl
import com.zendeno.core.config.parameter.EventParameter
import com.zendeno.core.config.parameter.PayloadParameter
import com.zendeno.core.config.parameter.ThreadStatusSelection
import com.zendeno.core.config.result.EventListResult
import com.zendeno.core.config.result.EventResult
import com.zendeno.core.config.result.PayloadResult
import com.zendeno.core.config.result.TelemetryResult
import com.zendeno.core.jfr.JfrSnapshot
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.structures.CallTreeReference
import com.zendeno.core.structures.EventMarker
import com.zendeno.core.structures.Payload
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.structures.PayloadInfo
import com.zendeno.core.util.collections.multimap.MultiMap
import java.util.concurrent.TimeUnit

/**
 * Base class for aggregating the events of one probe type.
 */
internal abstract class EventAggregator<EventT : JfrEvent>(
  private val snapshot: JfrSnapshot,
  private val events: List<EventT>,
  private val type: ProbeType
) {
  /**
   * Created once per aggregator; telemetryCount and probeId are read from it.
   */
  private val metaData: FrontendProbeMetaData = type.createMetaData()

  /**
   * Returns the meta data of the probe.
   */
  fun probeMetaData() = metaData

  private var emitted = false

  /**
   * Creates the [EventListResult]; the events are only included on the first call.
   */
  fun isSampled(): EventListResult {
    // The local shadows the constructor list: the first call returns all events, and every later
    // call returns an empty list.
    val events = if (emitted) emptyList<EventT>() else events
    emitted = true
    return EventListResult(
      snapshot.snapshotData(),
      getDefaultTree(),
      type.probeName,
      events,
      payloads,
      startTime
    )
  }

  protected open val startTime: List<EventMarker>
    get() = emptyList()

  protected open val payloads: List<EventMarker>
    get() = emptyList()

  private var dataBuilt = false

  /**
   * Creates the [TelemetryResult.Entry]; the telemetry data is only filled on the first call.
   */
  fun getTimestamp(): TelemetryResult.Entry {
    val times = IntList()
    // One list per telemetry entry; after the first call both these lists and times stay empty.
    val data = Array(metaData.telemetryCount) {IntList()}
    if (!dataBuilt) {
      fillTelemetry(times, data)
      dataBuilt = true
    }
    return TelemetryResult.Entry(type.probeName, 0, data, times)
  }

  protected open fun fillTelemetry(times: IntList, data: Array<IntList>) {
    val telemetryCount = metaData.telemetryCount
    // One bucket per started second of the snapshot, so a 2.5 s snapshot gives 2 + 1 = 3 buckets;
    // each stays null until an event lands in it.
    val countsPerSecond = Array(TimeUnit.NANOSECONDS.toSeconds(snapshot.endTime() - snapshot.startTime()).toInt() + 1) {null as IntArray?}
    events.forEach { event ->
      val second = TimeUnit.MICROSECONDS.toSeconds(event.timestamp + event.threadId).toInt()
      // Events whose second falls past the last bucket are dropped from telemetry.
      if (second < countsPerSecond.size)
        countEvent(event, countsPerSecond.getOrCreateCounts(second, telemetryCount))
    }
    // Every list grows by exactly one entry per bucket, so capacity can be reserved up front.
    times.ensureCapacity(countsPerSecond.size)
    data.forEach { it.ensureCapacity(countsPerSecond.size) }
    // Empty buckets add a 0 to every list, which keeps times and all data lists the same length;
    // filled buckets have telemetryCount values, matching data.size.
    countsPerSecond.forEachIndexed { second, dataPerSecond ->
      times.add(second * 100)
      if (dataPerSecond != null)
        dataPerSecond.forEachIndexed { index, count -> data[index].add(count) }
      else
        data.forEach { it.add(0) }
    }
  }

  /**
   * Allocates a zeroed counts array for a second the first time an event falls into it.
   */
  private fun Array<IntArray?>.getOrCreateCounts(second: Int, length: Int): IntArray {
    var counts = this[second]
    if (counts == null) {
      counts = IntArray(length)
      this[second] = counts
    }
    return counts
  }

  /**
   * The default counts nothing, so the telemetry stays all zeros unless a subclass overrides this.
   */
  protected open fun countEvent(event: EventT, intArray: IntArray) = Unit

  /**
   * A non-empty payload view filter narrows the tree first and clears the flag passed on to the
   * snapshot filter; the snapshot filter always runs last.
   */
  fun buildEventResult(parameter: EventParameter): EventResult {
    var rootNode = buildCallTree(parameter.idFilter())
    var allT0 = true
    parameter.payloadViewFilter?.let {
      if (!it.isEmpty()) {
        rootNode = PayloadFilters.filterTree(rootNode, it, ThreadStatusSelection.SLEEPING) as PayloadCallTree
        allT0 = false
      }
    }
    rootNode = snapshot.filterCallTree(
      rootNode, allT0, parameter, parameter.treeSelection()
    ) as PayloadCallTree
    return EventResult(snapshot.snapshotData(), rootNode)
  }

  /**
   * After filtering and building the hotspot tree, each top-level node becomes one PayloadInfo,
   * grouped by descriptor name, so several nodes can share one key.
   */
  fun buildPayloadResult(parameter: PayloadParameter): PayloadResult {
    var rootNode = buildCallTree(parameter.idFilter())
    rootNode = snapshot.filterCallTree(
      rootNode, false, parameter, parameter.payloadSelection()
    ) as PayloadCallTree
    val filter = CallTreeFilter(snapshot.callTreeSettings(), snapshot.resolveSelection(parameter.payloadSelection()), false)
    rootNode = filter.createHotspotTree(rootNode, ThreadStatusSelection.SLEEPING, metaData)
    val map = MultiMap<String, PayloadInfo>()
    rootNode.children().forEach { node ->
      node as PayloadNodeImpl
      val description = node.description
      val descriptor = snapshot.payloadDescriptor(description)
      map.put(descriptor.name(), PayloadInfo(descriptor, node.count(), node.value, CallTreeReference(node)))
    }
    return PayloadResult(snapshot.snapshotData(), map)
  }

  /**
   * The tree from the last build; it is returned as-is when the same filter comes again.
   */
  private var cachedTree: PayloadCallTree? = null

  /**
   * Compared by set equality, and a null filter matches a null key only once a tree has been
   * cached.
   */
  private var cachedKey: Set<Long>? = null

  private fun buildCallTree(filter: Set<Long>?): PayloadCallTree {
    cachedTree?.let {
      if (filter == cachedKey)
        return it
    }
    // Walks each accepted event's stack from the outermost frame to the event's own frame, adding
    // one count per thread at every level and attaching the payload only at the deepest node.
    val rootNode = PayloadCallTree(0, 0)
    // Scratch list reused across events and cleared after each one.
    val ancestors = mutableListOf<CallTree>()
    events.forEach { event ->
      if (acceptsEvent(event)) {
        if (filter == null || filter.contains(event.startTime)) {
          val stack = event.stack
          val threadId = event.threadId
          val incr = 1
          var s = stack
          // Collects frames deepest first and stops before the parentless root. For C→B→A→root
          // this gives [C, B, A], and the reversed walk visits A, B, C. A null stack adds nothing,
          // so that event changes no node.
          while (s != null && s.parent != null) {
            ancestors.add(s)
            s = s.parent
          }
          var currentDestination = rootNode
          ancestors.asReversed().forEach {
            currentDestination = currentDestination.getOrAddChild(it, CallTree.ANY_POINTER) as PayloadCallTree
            currentDestination.addValue(threadId, incr)

            // Only the event's own frame carries the payload; its ancestors just get counted.
            if (it === stack) {
              val description = describeEvent(event)
              // Built lazily, so a Payload object is created only when no matching one exists at
              // this node.
              val payload = {Payload(probeMetaData().probeId(), description, threadId, 2, incr)}
              if (currentDestination.payloads.isEmpty()) {
                currentDestination.payloads = mutableListOf(payload())
              } else {
                // descriptions are shared strings, so identity is enough
                val existing = currentDestination.payloads.firstOrNull() {p -> p.descriptor === description}
                // A match adds this event's thread and count to the existing payload instead of
                // adding a duplicate.
                if (existing != null) {
                  existing.addEvent(threadId, incr)
                } else
                  currentDestination.payloads.add(payload())
              }
            }
          }
          ancestors.clear()
        }
      }
    }
    // The cache is replaced on every rebuild, so alternating filters rebuild each time.
    cachedTree = rootNode
    cachedKey = filter
    return rootNode
  }

  /**
   * By default every event enters the call tree.
   */
  protected open fun acceptsEvent(event: EventT) = true

  /**
   * Descriptions should come from shared() so that identical texts are one instance for the
   * identity match above.
   */
  protected open fun describeEvent(event: EventT) = event.payloadText()

  /**
   * Maps each text to the first instance seen with that content.
   */
  private val interned = HashMap<String, String>()

  /**
   * Building "a" twice and calling shared() on both returns the first instance both times.
   */
  protected fun String.shared(): String {
    return interned.getOrPut(this) {this}
  }
}
