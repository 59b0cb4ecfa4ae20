/*
 * Returns the digits before '@' in the runtime bean's name as the process id, or 0 when there is
 * no such prefix or it is not a number.
 */
package com.zendeno.integrations.util

import java.lang.management.ManagementFactory

object ProcessIdUtil {
  @JvmStatic
  fun currentPid(): Int {
    try {
      val runtimeBean = ManagementFactory.getRuntimeMXBean()
      val name = runtimeBean.name
      val atIndex = name.indexOf('@')
      // "1234@host" gives 1234, and a name beginning with '@' gives 0.
      if (atIndex > 0) {
        val pid = name.substring(0, atIndex).toInt()
        return pid
      }
    } catch (e: Throwable) {
      e.printStackTrace()
    }
    return 0
  }
}
