package com.zendeno.core.comm.responses

import com.zendeno.core.model.ProfileEvent
import com.zendeno.core.snapshot.ProfilingData

/**
 * Answer to MONITOR_USAGE_CURRENT: the monitor events in progress at the given time.
 */
class MonitorUsageCurrent(val currentTime: Long, val entries: List<ProfileEvent>) : ProfilingData() {
    override fun isRequest(): Boolean = false

    override fun expectsResponse(): Boolean = false
}
