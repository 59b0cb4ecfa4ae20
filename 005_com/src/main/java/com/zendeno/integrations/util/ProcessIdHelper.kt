/*
 * Reads the process id as the digits before '@' in the runtime bean name, so "1234@host" gives
 * 1234; it returns 0 when parsing fails.
 */
package com.zendeno.integrations.util

import java.lang.management.ManagementFactory

fun currentPid(): Int {
    try {
        val processId = ManagementFactory.getRuntimeMXBean().name
        val index = processId.indexOf('@')
        if (index > 0) {
            return processId.substring(0, index).toInt()
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
    return 0
}

const val OPTIONS = 0x90000
