package com.zendeno.frontend.mcp.tools

// Maps a data key and index to a numeric id, and an id back to its record.
interface ProfileDataSource {
    /**
     * getRecord takes an id from getMetricValue and returns its record.
     */
    fun getRecord(id: Long): SessionStableIdContent

    fun getMetricValue(key: McpDataType, index: Int): Long
}
