/*
 * Reads recorded jdk.ActiveSetting events to learn, per JFR event type, whether it is enabled and
 * its smallest duration threshold in microseconds. registerHandler attaches an inner
 * SettingHandler, whose listener fills two maps as events arrive. flushThresholds then reduces
 * those maps to four category thresholds on the outer object. Long.MAX_VALUE marks a category with
 * no enabled, thresholded type, and thresholdsReady is true only when all four have values.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.unit.IUnit
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

internal class ThresholdSettings {
    /**
     * Each threshold keeps Long.MAX_VALUE until flushThresholds runs after the settings events
     * have reached the listener.
     */
    var monitorEnterThreshold = Long.MAX_VALUE
        private set
    var parkThreshold = Long.MAX_VALUE
        private set
    var fileThreshold = Long.MAX_VALUE
        private set
    var socketThreshold = Long.MAX_VALUE
        private set
    var thresholdsReady = false
        private set

    fun registerHandler(registry: EventFilterRegistry) {
        registry.register("jdk.ActiveSetting", SettingHandler())
    }

    inner class SettingHandler : Collector() {
        val enabledEvents = HashSet<String>()
        val thresholds = HashMap<String, Long>()

        /**
         * Returns no listener when the fields lack the setting's event type, name or value.
         */
        override fun createListener(types: String, fields: MutableList<ValueField>): JfrListener? {
            val idAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.REC_SETTING_FOR, fields)
            val nameAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.REC_SETTING_NAME, fields)
            val valueAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.REC_SETTING_VALUE, fields)

            if (idAccessor != null && nameAccessor != null && valueAccessor != null) {
                return { objects ->
                    val id = idAccessor.get(objects)
                    val value = valueAccessor[objects]
                    val name = nameAccessor[objects]
                    if (id != null && value != null && name != null) {
                        // Only a "true" value adds the type; nothing here removes it.
                        if (name == "enabled" && value == "true") {
                            enabledEvents.add(id.interfaceId)
                        } else if (name == "threshold") {
                            val qt = UnitLookup.TIMESPAN.parsePersisted(value)
                            // A null parse result becomes Long.MAX_VALUE and is then ignored
                            // below.
                            val threshold = qt?.longValueIn(UnitLookup.MICROSECOND as IUnit) ?: Long.MAX_VALUE

                            // Keep the smallest threshold seen per event type
                            val currentThreshold = thresholds[id.interfaceId]
                            if (threshold != Long.MAX_VALUE && (currentThreshold == null || currentThreshold > threshold)) {
                                thresholds[id.interfaceId] = threshold
                            }
                        }
                    }
                }
            }
            return null
        }

        override fun flushThresholds() {
            val activeThresholds = LinkedHashMap<String, Long>()
            // Drops thresholds of types never reported enabled, so a disabled type cannot lower a
            // category.
            thresholds.forEach { (typeId, threshold) ->
                if (typeId in enabledEvents) {
                    activeThresholds[typeId] = threshold
                }
            }

            monitorEnterThreshold = minValueOf(activeThresholds, "jdk.JavaMonitorEnter")
            // Example: ThreadPark at 10000 and ThreadSleep at 5000, with no JavaMonitorWait entry,
            // gives parkThreshold 5000.
            parkThreshold = minValueOf(activeThresholds, "jdk.ThreadPark", "jdk.JavaMonitorWait", "jdk.ThreadSleep")
            fileThreshold = minValueOf(activeThresholds, "jdk.FileRead", "jdk.FileWrite")
            socketThreshold = minValueOf(activeThresholds, "jdk.SocketRead", "jdk.SocketWrite")

            thresholdsReady = monitorEnterThreshold != Long.MAX_VALUE && parkThreshold != Long.MAX_VALUE &&
                    fileThreshold != Long.MAX_VALUE && socketThreshold != Long.MAX_VALUE
        }
    }
}

// Smallest threshold among the given event types, Long.MAX_VALUE where none is set
private fun minValueOf(map: Map<String, Long>, vararg types: String): Long {
    // Absent types count as Long.MAX_VALUE, so the result is MAX only when none of the types has
    // an entry.
    return types.map { map.getOrDefault(it, Long.MAX_VALUE) }.minOrNull() ?: Long.MAX_VALUE
}
