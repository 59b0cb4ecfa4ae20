/*
 * Reads the current process id from the runtime MXBean name, taking the digits before the first
 * '@', as in a name like 1234@host.
 */
@file:JvmName("ProcessInfo")

package com.zendeno.integrations.util

import java.lang.management.ManagementFactory
import java.lang.management.RuntimeMXBean

const val PID_LIMIT = 0x70000

fun getProcessId(): Int {
    return try {
        val runtimeMXBean: RuntimeMXBean = ManagementFactory.getRuntimeMXBean()
        val jvmName = runtimeMXBean.name
        val atIndex = jvmName.indexOf('@')
        if (atIndex > 0) {
            jvmName.substring(0, atIndex).toInt()
        } else {
            // A name with no '@', or one that starts with it, gives 0.
            0
        }
    } catch (t: Throwable) {
        // A non-numeric prefix throws NumberFormatException, which lands here and also gives 0.
        t.printStackTrace()
        0
    }
}
