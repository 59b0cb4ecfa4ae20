package com.zendeno.integrations.idea.graph

/**
 * Milliseconds, overridable with the zendeno.maxLineMarkerTime system property; 300_000 ms is 5
 * minutes.
 */
val maxLineMarkerTime: Int = Integer.getInteger("zendeno.maxLineMarkerTime", 300_000) // 5 minutes
