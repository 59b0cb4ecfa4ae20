/*
 * Formats microsecond durations and plain numbers as text, with digits grouped by the default
 * locale's grouping separator.
 */
package com.zendeno.integrations.idea.util

import java.text.DecimalFormatSymbols

private const val THOUSAND = 1000

private const val MILLION = 1000000

private const val HUNDRED = 100

private val GROUPING_SEPARATOR = DecimalFormatSymbols().groupingSeparator

fun formatDuration(micros: Long): String {
    return with (StringBuilder()) {
        when {
            // The unit changes only above 100 of the larger unit, and division truncates. So
            // 100,000,000 µs gives "100,000 ms", while 100,000,001 µs gives "100 s".
            micros > MILLION * HUNDRED -> {
                appendGrouped(micros / MILLION)
                append(" s")
            }
            micros > THOUSAND * HUNDRED -> {
                appendGrouped(micros / THOUSAND)
                append(" ms")
            }
            else -> {
                appendGrouped(micros)
                append(" \u00b5s")
            }
        }
        toString()
    }
}

fun formatNumber(value: Long) = with (StringBuilder()) {
    appendGrouped(value)
    toString()
}

private fun StringBuilder.appendGrouped(value: Long) {
    val string = value.toString()
    if (string.length > 3) {
        val start = if (string[0] == '-') 1 else 0
        string.forEachIndexed { index, it ->
            if (index > start && index != string.length - 1 && (string.length - index) % 3 == 0) {
                append(GROUPING_SEPARATOR)
            }
            append(it)
        }
    } else {
        append(string)
    }
}
