package com.zendeno.integrations.commands

/**
 * Thread status choice.
 *
 * @property verbose verbose string representation (e.g. "Runnable").
 * @property events whether this constitutes events or invocations.
 */
enum class ThreadStatus (val verbose: String, val events: Boolean) {
    ALL("All states", false),
    RUNNING("Runnable", false),
    /**
     * The waiting, blocked and net IO states count events; ALL and RUNNING count invocations.
     */
    SLEEPING("Waiting", true),
    BLOCKING("Blocked", true),
    NET_IO("Net IO", true);

    companion object {
        val INVOCATIONS_TITLE = "Invocations"
        val INVOCATIONS_NAME = "invocations"
    }

    fun getInvocationsTitle() = if (events) "Events" else INVOCATIONS_TITLE

    /**
     * Gives the singular or plural noun, for example SLEEPING with plural set to false gives
     * "event".
     */
    fun getInvocationsName(plural: Boolean): String =
            if (events) { if (plural) "events" else "event" } else { if (plural) INVOCATIONS_NAME else "invocation" }

    fun getInvocationsAbbreviation() =
            if (events) "evt." else "inv."

    override fun toString() = verbose

}
