/*
 * Bundles the subsystem, view type, optional wall-time flag, view id and filter that select a data
 * view.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.calltree.ViewMode

data class McpDataType(
    val subsystem: Subsystem,
    val viewType: Enum<*>,
    val wallTime: Boolean?,
    val viewId: Int,
    val filter: String
) {
    val isDefaultSubsystem: Boolean = subsystem == Subsystem.CPU
    /**
     * A null wallTime counts as disabled.
     */
    val isWallTimeEnabled: Boolean get() = wallTime ?: false
    val hasSpecialView: Boolean get() = subsystem.probe != null || viewType == ViewMode.HOTSPOTS
}
