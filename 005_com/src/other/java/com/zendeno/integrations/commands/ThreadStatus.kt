/*
 * Lists thread states for recordings, each with a display label and a flag that picks event or
 * invocation wording in titles, names and abbreviations.
 */
package com.zendeno.integrations.commands

/**
 * Recording mode for thread recordings.
 */
@Suppress("unused")
enum class ThreadStatus(val verbose: String, val events: Boolean) {

    ALL("All states", false),
    RUNNING("Runnable", false),
    SLEEPING("Waiting", true),
    BLOCKING("Blocked", true),
    NET_IO("Net IO", true);

    /**
     * "Events" for SLEEPING, BLOCKING and NET_IO, and "Invocations" for ALL and RUNNING.
     */
    val invocationsTitle get() = if (events) "Events" else "Invocations"

    /**
     * Picks singular or plural: SLEEPING with false gives "event", and ALL with true gives
     * "invocations".
     */
    fun getInvocationsName(plural: Boolean) = if (events) (if (plural) "events" else "event") else (if (plural) "invocations" else "invocation")

    /**
     * Gives "evt." where events is true, otherwise "inv.".
     */
    fun getInvocationsAbbreviation() = if (events) "evt." else "inv."

    override fun toString() = verbose

    companion object {

        const val INVOCATIONS_TITLE = "Invocations"
        const val INVOCATIONS_NAME = "invocations"

    }

}
