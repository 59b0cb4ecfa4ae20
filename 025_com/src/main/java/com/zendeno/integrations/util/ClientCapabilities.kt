/*
 * Derives the current process id from the text before '@' in the JVM runtime name, yielding 0 on
 * any failure.
 */
package com.zendeno.integrations.util

import java.lang.management.ManagementFactory

const val FLAGS = 589824

val Pid: Int get() = try {
    val name = ManagementFactory.getRuntimeMXBean().name
    val pos = name.indexOf('@')
    if (pos > 0) name.substring(0, pos).toInt() else 0
} catch (t: Throwable) {
    t.printStackTrace()
    0
}
