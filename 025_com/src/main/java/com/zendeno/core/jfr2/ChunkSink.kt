/*
 * Derives lock, park, file and socket duration thresholds from the recording's jdk.ActiveSetting
 * events. loadThresholds gathers which event types are enabled and their threshold settings, keeps
 * the smallest threshold per enabled type, then reduces related types to one value per group. All
 * properties keep their Long.MAX_VALUE and false defaults until loadThresholds has run.
 */
package com.zendeno.core.jfr2

import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

class ChunkSink {

    /**
     * Thresholds are in microseconds; Long.MAX_VALUE means no enabled event type of the group
     * reported one.
     */
    var monitorEnterThreshold = Long.MAX_VALUE
        private set
    var parkThreshold = Long.MAX_VALUE
        private set
    var fileThreshold = Long.MAX_VALUE
        private set
    var socketThreshold = Long.MAX_VALUE
        private set

    /**
     * True only after loadThresholds found a threshold for each of the four groups.
     */
    var isReady = false
        private set

    suspend fun loadThresholds(eventDispatcher: EventDispatcher) {
        val enabled = HashSet<String>()
        val thresholds = HashMap<String, Long>()
        // Each result batch is checked for the three setting attributes; a batch whose type lacks
        // any of them is skipped.
        for (result in eventDispatcher.subscribe("jdk.ActiveSetting")) {
            val recSettingKey = JdkAttributes.REC_SETTING_FOR_ID.getAccessor(result.type)
            val recSettingName = JdkAttributes.REC_SETTING_NAME.getAccessor(result.type)
            val recSettingValue = JdkAttributes.REC_SETTING_VALUE.getAccessor(result.type)

            if (recSettingKey != null && recSettingName != null && recSettingValue != null) {
                result.forEach { item ->
                    val settingKey = recSettingKey.getMember(item)
                    val settingValue = recSettingValue.getMember(item)
                    val settingName = recSettingName.getMember(item)
                    if (settingKey != null && settingValue != null && settingName != null) {
                        // An enabled value other than "true" marks nothing, and no setting removes
                        // a mark, so a type stays enabled once any setting has enabled it.
                        if (settingName == "enabled" && settingValue == "true") {
                            enabled.add(settingKey)
                        } else if (settingName == "threshold") {
                            // The persisted timespan is converted to microseconds, so "20 ms"
                            // becomes 20000; a null parse result turns into Long.MAX_VALUE and is
                            // ignored below.
                            val threshold = java.lang.Long.valueOf(
                                    UnitLookup.TIMESPAN.parsePersisted(settingValue)?.longValueIn(UnitLookup.MICROSECOND)
                                            ?: Long.MAX_VALUE)
                            // Keep the smallest threshold per event type
                            val current = thresholds[settingKey]
                            if (threshold != Long.MAX_VALUE && (current == null || current > threshold)) {
                                thresholds[settingKey] = threshold
                            }
                        }
                    }
                }
            }
        }
        // Thresholds of types that were never enabled are dropped.
        val enabledThresholds = LinkedHashMap<String, Long>()
        for ((key, value) in thresholds) {
            if (enabled.contains(key)) {
                enabledThresholds[key] = value
            }
        }
        // Parking, monitor waits and sleeps share one threshold, as do file reads with writes and
        // socket reads with writes; each group takes the smallest value among its types.
        monitorEnterThreshold = minThresholdOf(enabledThresholds, "jdk.JavaMonitorEnter")
        parkThreshold = minThresholdOf(enabledThresholds, "jdk.ThreadPark", "jdk.JavaMonitorWait", "jdk.ThreadSleep")
        fileThreshold = minThresholdOf(enabledThresholds, "jdk.FileRead", "jdk.FileWrite")
        socketThreshold = minThresholdOf(enabledThresholds, "jdk.SocketRead", "jdk.SocketWrite")
        isReady = monitorEnterThreshold != Long.MAX_VALUE && parkThreshold != Long.MAX_VALUE
                && fileThreshold != Long.MAX_VALUE && socketThreshold != Long.MAX_VALUE
    }

}
