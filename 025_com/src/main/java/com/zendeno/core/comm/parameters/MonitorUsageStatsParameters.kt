package com.zendeno.core.comm.parameters

import com.zendeno.agent.io.ObjectReadable
import com.zendeno.core.recording.MonitorType

/**
 * Asks for the monitor statistics grouped by the given type.
 */
class MonitorUsageStatsParameters(var type: MonitorType = MonitorType.MONITORS) : ObjectReadable
