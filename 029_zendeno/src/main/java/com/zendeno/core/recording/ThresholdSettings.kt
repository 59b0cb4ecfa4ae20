/*
 * Gathers recording settings from jdk.ActiveSetting events and reduces them to per-category
 * thresholds and throttle strings. attachListener registers an inner listener with the registry.
 * For each event layout, its createCallback builds a callback that files enabled flags, thresholds
 * and throttles by event id into three maps the listener holds. onFinish keeps only the entries of
 * enabled events and writes the minimum thresholds and joined throttles into the outer properties.
 * Until onFinish runs, those properties keep their defaults of Long.MAX_VALUE or null.
 */
package com.zendeno.core.recording

import com.zendeno.core.event.EventValueAccessor
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.LabeledIdentifier
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class ThresholdSettings {
    var monitorEnterThreshold: Long = Long.MAX_VALUE
        private set
    var threadParkThreshold: Long = Long.MAX_VALUE
        private set
    var fileIoThreshold: Long = Long.MAX_VALUE
        private set
    var socketIoThreshold: Long = Long.MAX_VALUE
        private set
    var fileThrottle: String? = null
        private set
    var socketThrottle: String? = null
        private set
    var enabled: Boolean = false

    fun attachListener(registry: HandlerRegistry) {
        registry.register("jdk.ActiveSetting", ActiveSettingListener())
    }

    inner class ActiveSettingListener : VoidValue() {
        /**
         * These maps are keyed by the interfaceId of the event type each setting belongs to;
         * callbacks fill them and onFinish reads them.
         */
        val enabledEvents = HashSet<String>()
        val thresholds = HashMap<String, Long>()
        val throttles = HashMap<String, String>()

        override fun createCallback(event: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
            val idAccessor = EventValueAccessor.fromAttribute(JdkAttributes.REC_SETTING_FOR, fields)
            val nameAccessor = EventValueAccessor.fromAttribute(JdkAttributes.REC_SETTING_NAME, fields)
            val valueAccessor = EventValueAccessor.fromAttribute(JdkAttributes.REC_SETTING_VALUE, fields)
            // If any of the three fields is absent from this layout, null is returned and no
            // callback is built.
            if (idAccessor == null || nameAccessor == null || valueAccessor == null) return null
            val holder = this
            return { args ->
                val id = idAccessor.getValue(args) as LabeledIdentifier?
                val name = nameAccessor.getValue(args) as String?
                val value = valueAccessor.getValue(args) as String?
                if (id != null && name != null && value != null) {
                    when {
                        // Only the exact value "true" adds an event, and a later "false" never
                        // removes it.
                        name == "enabled" && value == "true" -> holder.enabledEvents.add(id.interfaceId)
                        name == "threshold" -> {
                            // Thresholds are kept in microseconds; the smallest one per event wins
                            val qty = UnitLookup.TIMESPAN.parsePersisted(value)
                            // An unparsable value becomes Long.MAX_VALUE and is ignored below; a
                            // 20 ms span yields 20000.
                            val threshold = qty?.longValueIn(UnitLookup.MICROSECOND) ?: Long.MAX_VALUE
                            val existing = holder.thresholds[id.interfaceId]
                            // If 500 is stored, a new 200 replaces it and a new 800 is dropped.
                            if (threshold != Long.MAX_VALUE && (existing == null || existing > threshold)) {
                                holder.thresholds[id.interfaceId] = threshold
                            }
                        }
                        // Throttles that are "off" or blank are skipped, and a later accepted
                        // value for the same id overwrites the earlier one.
                        name == "throttle" && value != "off" && value.isNotBlank() ->
                            holder.throttles[id.interfaceId] = value
                    }
                }
            }
        }

        override fun onFinish() {
            // Only settings of enabled events are taken into account
            val enabled = thresholds.filterKeys { it in enabledEvents }
            val enabledThrottles = throttles.filterKeys { it in enabledEvents }
            this@ThresholdSettings.monitorEnterThreshold = SettingsUtils.minimumValue(enabled, "jdk.JavaMonitorEnter")
            // For example, an enabled ThreadPark at 20000 and an enabled ThreadSleep at 10000 give
            // 10000.
            this@ThresholdSettings.threadParkThreshold = SettingsUtils.minimumValue(enabled, "jdk.ThreadPark", "jdk.JavaMonitorWait", "jdk.ThreadSleep")
            this@ThresholdSettings.fileIoThreshold = SettingsUtils.minimumValue(enabled, "jdk.FileRead", "jdk.FileWrite")
            this@ThresholdSettings.socketIoThreshold = SettingsUtils.minimumValue(enabled, "jdk.SocketRead", "jdk.SocketWrite")
            // Equal read and write throttles collapse to one value, and if neither is present the
            // result is null.
            this@ThresholdSettings.fileThrottle = SettingsUtils.joinedValues(enabledThrottles, "jdk.FileRead", "jdk.FileWrite")
            this@ThresholdSettings.socketThrottle = SettingsUtils.joinedValues(enabledThrottles, "jdk.SocketRead", "jdk.SocketWrite")
        }
    }
}
