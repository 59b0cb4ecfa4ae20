/*
 * Lists the states a session reports, each with the name sent to clients and flags marking closed
 * states, pending states and those that also show an expected time.
 */
package com.zendeno.frontend.mcp.tools

enum class SessionState(
    val mcpName: String,
    val isClosed: Boolean = false,
    val isPending: Boolean = false,
    val isShowExpectedTime: Boolean = false
) {
    NO_SESSION("no_session", isClosed = true),
    FILE_NOT_FOUND("file_not_found", isClosed = true),
    ERROR("error", isClosed = true),

    PREPARED("prepared", isPending = true),
    STARTED("started", isPending = true),
    ATTACHING("attaching", isPending = true, isShowExpectedTime = true),
    DUMPING_HEAP("dumping_heap", isPending = true, isShowExpectedTime = true),
    RECORDING("recording", isPending = true),
    STOP_PENDING("stop_pending", isPending = true, isShowExpectedTime = true),
    LOADING("loading", isPending = true, isShowExpectedTime = true),
    /**
     * DATA_READY is the only state that sets none of the flags.
     */
    DATA_READY("data_ready");

    /**
     * String templates therefore yield the client name, e.g. "data_ready".
     */
    override fun toString(): String = mcpName
}
