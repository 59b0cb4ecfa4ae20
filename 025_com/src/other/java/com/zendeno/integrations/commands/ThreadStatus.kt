/*
 * Lists thread states for display, each with a label and an events flag that picks between event
 * and invocation wording for counts and titles, while toString returns the label.
 */
package com.zendeno.integrations.commands

enum class ThreadStatus(val verbose: String, val events: Boolean) {

    ALL("All states", false),

    RUNNING("Runnable", false),

    SLEEPING("Waiting", true),

    BLOCKING("Blocked", true),

    NET_IO("Net IO", true)

    ;

    val invocationsTitle: String
        get() = if (events) "Events" else INVOCATIONS_TITLE

    /**
     * For example, SLEEPING with plural false gives "event", and RUNNING with plural true gives
     * "invocations".
     */
    fun getInvocationsName(plural: Boolean) = if (events) {
        if (plural) "events" else "event"
    } else {
        if (plural) INVOCATIONS_NAME else "invocation"
    }

    val invocationsAbbreviation: String
        get() = if (events) "evt." else "inv."

    override fun toString(): String {
        return verbose
    }

    companion object {

        const val INVOCATIONS_TITLE = "Invocations"

        const val INVOCATIONS_NAME = "invocations"
    }
}
