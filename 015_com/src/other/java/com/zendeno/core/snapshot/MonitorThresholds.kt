/*
 * Derives four duration thresholds in microseconds from the recording's jdk.ActiveSetting events.
 * Settings are gathered first, so "enabled" and "threshold" rows may come in any order. Only
 * thresholds of enabled event types are then grouped into monitor-enter, park, file and socket
 * values. Each property stays Long.MAX_VALUE until loadThresholds runs and finds a usable value.
 */
package com.zendeno.core.snapshot

import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

internal class MonitorThresholds {
    var monitorEnterThreshold: Long = Long.MAX_VALUE
        private set

    var parkThreshold: Long = Long.MAX_VALUE
        private set

    var fileThreshold: Long = Long.MAX_VALUE
        private set

    var socketThreshold: Long = Long.MAX_VALUE
        private set

    var thresholdsSet: Boolean = false
        private set

    suspend fun loadThresholds(dispatcher: EventDispatcher) {
        val enabledNames = HashSet<String>()
        val thresholds = HashMap<String, Long>()
        // Event types lacking any of the id, name or value attributes are skipped entirely.
        for (recording in dispatcher.subscribe("jdk.ActiveSetting")) {
            val recSettingId = JdkAttributes.REC_SETTING_FOR_ID.getAccessor(recording.type)
            val recSettingName = JdkAttributes.REC_SETTING_NAME.getAccessor(recording.type)
            val recSettingValue = JdkAttributes.REC_SETTING_VALUE.getAccessor(recording.type)
            if (recSettingId != null && recSettingName != null && recSettingValue != null) {
                for (item in recording) {
                    val id = recSettingId.getMember(item) as String?
                    val value = recSettingValue.getMember(item) as String?
                    val name = recSettingName.getMember(item) as String?
                    if (id != null && value != null && name != null) {
                        if (name == "enabled" && value == "true") {
                            // Once an id is seen enabled it stays enabled, even if another row for
                            // that id has a different value.
                            enabledNames.add(id)
                        } else if (name == "threshold") {
                            val timespan = UnitLookup.TIMESPAN.parsePersisted(value)
                            // A persisted timespan such as "20 ms" becomes 20000; a value that
                            // does not parse yields Long.MAX_VALUE and is then ignored.
                            val usValue = timespan?.longValueIn(UnitLookup.MICROSECOND) ?: Long.MAX_VALUE
                            val currentMin = thresholds[id]
                            // Keeps the smallest threshold per id: rows of 20 ms and then 10 ms
                            // for one id leave 10000.
                            if (usValue != Long.MAX_VALUE && (currentMin == null || currentMin > usValue)) {
                                thresholds[id] = usValue
                            }
                        }
                    }
                }
            }
        }

        // Thresholds of ids never marked enabled are dropped here.
        val enabledThresholds = LinkedHashMap<String, Long>()
        for (entry in thresholds.entries) {
            val k = entry.key
            if (enabledNames.contains(k)) {
                enabledThresholds[entry.key] = entry.value
            }
        }

        // Each group is combined by ThresholdUtil.minThreshold over its listed event ids.
        monitorEnterThreshold = ThresholdUtil.minThreshold(enabledThresholds, "jdk.JavaMonitorEnter")
        parkThreshold = ThresholdUtil.minThreshold(
            enabledThresholds,
            "jdk.ThreadPark",
            "jdk.JavaMonitorWait",
            "jdk.ThreadSleep"
        )
        fileThreshold = ThresholdUtil.minThreshold(enabledThresholds, "jdk.FileRead", "jdk.FileWrite")
        socketThreshold = ThresholdUtil.minThreshold(enabledThresholds, "jdk.SocketRead", "jdk.SocketWrite")
        // True only when all four groups received a value below Long.MAX_VALUE; one missing group
        // leaves it false.
        thresholdsSet =
            !(monitorEnterThreshold == Long.MAX_VALUE || parkThreshold == Long.MAX_VALUE || fileThreshold == Long.MAX_VALUE || socketThreshold == Long.MAX_VALUE)
    }
}
