/*
 * Holds the class event codes, a startup flag, and a counter that adds loads to target[0] and
 * unloads to target[1].
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.event.ProbeEvent

object ClassEventSupport {

    const val LOAD_EVENT = 10

    const val UNLOAD_EVENT = 11

    const val DEFINE_EVENT = 12

    /**
     * Read once when the object initializes. Any value other than "true" (in any letter case)
     * turns the flag off.
     */
    private val classDefineEnabled = System.getProperty("zendeno.jfrClassDefine", "true").toBoolean()

    @JvmStatic
    fun isClassDefineEnabled(): Boolean = classDefineEnabled

    @JvmStatic
    fun countClassEvent(event: ProbeEvent, target: IntArray) {
        when (event.getType()) {
            LOAD_EVENT -> target[0]++
            UNLOAD_EVENT -> target[1]++
        }
    }
}
