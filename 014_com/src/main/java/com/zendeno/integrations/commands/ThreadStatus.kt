/*
 * Each thread status pairs a display label with a flag that decides whether its counts are worded
 * as events or as invocations.
 */
package com.zendeno.integrations.commands

/**
 * Thread statuses with their display names.
 */
enum class ThreadStatus(
    val verbose: String,
    val events: Boolean,
) {
    /**
     * ALL and RUNNING count invocations; the other three count events.
     */
    ALL("All states", false),
    RUNNING("Runnable", false),
    SLEEPING("Waiting", true),
    BLOCKING("Blocked", true),
    NET_IO("Net IO", true);

    val invocationsTitle: String
        get() = if (events) "Events" else INVOCATIONS_TITLE

    /**
     * For example, SLEEPING with plural true gives "events", while RUNNING with false gives
     * "invocation".
     */
    fun getInvocationsName(plural: Boolean): String =
        if (events) (if (plural) "events" else "event") else (if (plural) INVOCATIONS_NAME else "invocation")

    val invocationsAbbreviation: String
        get() = if (events) "evt." else "inv."

    /**
     * Display code sees the label, so BLOCKING prints as "Blocked".
     */
    override fun toString(): String = verbose

    companion object {
        val INVOCATIONS_TITLE = "Invocations"
        val INVOCATIONS_NAME = "invocations"
    }
}
