/*
 * Adds an event's timestamp to JSON output as an ISO-8601 string.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.data.snapshot.ProfileSnapshot as TimedEvent
import tools.jackson.core.JsonGenerator

internal fun JsonGenerator.writeTime(e: TimedEvent) {
	val ms = e.timeSeconds.toLong() * 1000
	// Times of zero or below are left out.
	if (ms > 0) writeStringProperty("time", formatEpochMillis(ms))
}
