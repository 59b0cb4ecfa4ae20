/*
 * Holds the difference between a payload entry n1 and its base n2: getTime(4) and the count become
 * n1 minus n2, a missing side counting as zero, while type and description come from n1 if
 * present, else n2.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.model.PayloadEntry

internal class DiffPayload(
    n1: PayloadEntry?,
    n2: PayloadEntry?,
) : PayloadEntry(
    payloadType(n1, n2),
    payloadDescription(n1, n2),
) {
    /** Time of the base entry, subtracted from the time of the current entry. */
    val baseTime: Long = n2?.getTime(4) ?: 0

    companion object {
        /**
         * Both entries null throws IllegalArgumentException.
         */
        private fun payloadType(n1: PayloadEntry?, n2: PayloadEntry?): Int = when {
            n1 != null -> n1.type
            n2 != null -> n2.type
            else -> throw IllegalArgumentException()
        }

        private fun payloadDescription(n1: PayloadEntry?, n2: PayloadEntry?): String =
            n1?.description ?: n2?.description ?: throw IllegalArgumentException()
    }

    init {
        setTime(4, (n1?.getTime(4) ?: 0L) - baseTime)
        count = (n1?.getCount(4) ?: 0) - (n2?.getCount(4) ?: 0)
    }
}
