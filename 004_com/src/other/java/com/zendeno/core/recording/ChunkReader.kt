/*
 * Derives duration thresholds in microseconds for four event categories from a recording's
 * jdk.ActiveSetting events. It collects the event types whose enabled setting is true and the
 * smallest parseable threshold per event type. It then keeps thresholds only for enabled types and
 * takes the minimum over each category's event types. A threshold stays Long.MAX_VALUE until
 * loadThresholds runs, or when no enabled event type of its category has one. isReady turns true
 * only when all four categories got a threshold.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

class ChunkReader {
  public var monitorEnterThreshold: Long = Long.MAX_VALUE
    public get
    private set
  public var parkThreshold: Long = Long.MAX_VALUE
    public get
    private set
  public var fileThreshold: Long = Long.MAX_VALUE
    public get
    private set
  public var socketThreshold: Long = Long.MAX_VALUE
    public get
    private set
  public var isReady: Boolean = false
    public get
    private set

   public suspend fun loadThresholds(source: ChunkWriter): Unit {
    val names = HashSet<String>()
    val map = HashMap<String, Long>()
    val iterator = source.subscribe("jdk.ActiveSetting").iterator()
    while (iterator.hasNext()) {
      val next = iterator.next()
      val iterable = next as IItemIterable
      val idAccessor = JdkAttributes.REC_SETTING_FOR_ID.getAccessor(iterable.type)
      val nameAccessor = JdkAttributes.REC_SETTING_NAME.getAccessor(iterable.type)
      val valueAccessor = JdkAttributes.REC_SETTING_VALUE.getAccessor(iterable.type)
      // Item types that lack any of the three attributes are skipped as a whole.
      if (idAccessor == null || nameAccessor == null || valueAccessor == null) {
        continue
      }

      val items = iterable.iterator()
      while (items.hasNext()) {
        val item = items.next()
        val id = idAccessor.getMember(item)
        val value = valueAccessor.getMember(item)
        val name = nameAccessor.getMember(item)
        if (id == null || value == null || name == null) {
          continue
        }

        if (name == "enabled" && value == "true") {
          names.add(id)
        }
        else if (name == "threshold") {
          val timespan = UnitLookup.TIMESPAN.parsePersisted(value)
          // A value that cannot be parsed becomes Long.MAX_VALUE and is then ignored by the check
          // below.
          val duration = timespan?.longValueIn(UnitLookup.MICROSECOND) ?: Long.MAX_VALUE
          val currentDuration = map[id]
          if (duration != Long.MAX_VALUE && (currentDuration == null || currentDuration > duration)) {
            map[id] = duration
          }
        }
      }
    }

    // The enabled set and the thresholds are joined only after every item is read, because a
    // type's enabled and threshold settings arrive as separate items in any order.
    val enabledThresholds = LinkedHashMap<String, Long>()
    for (entry in map.entries) {
      val key = entry.key
      if (names.contains(key)) {
        enabledThresholds[entry.key] = entry.value
      }
    }

    monitorEnterThreshold = EventLookup.findMinValue(enabledThresholds,
      "jdk.JavaMonitorEnter"
    )
    parkThreshold = EventLookup.findMinValue(enabledThresholds, "jdk.ThreadPark", "jdk.JavaMonitorWait", "jdk.ThreadSleep")
    fileThreshold = EventLookup.findMinValue(enabledThresholds, "jdk.FileRead", "jdk.FileWrite")
    socketThreshold = EventLookup.findMinValue(enabledThresholds, "jdk.SocketRead", "jdk.SocketWrite")
    // A category with no enabled threshold stays at Long.MAX_VALUE, which keeps isReady false.
    isReady = monitorEnterThreshold != Long.MAX_VALUE && parkThreshold != Long.MAX_VALUE && fileThreshold != Long.MAX_VALUE && socketThreshold != Long.MAX_VALUE
  }
}
